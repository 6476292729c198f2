/*
 * Renders a mobile sheet that sends one typed command to a chosen subset of broadcast targets.
 * Selection lives in the controller and is read back on every recomposition. The typed command,
 * the last delivery count and the confirmation flag are local remembered state. Pressing send
 * first asks the controller whether production confirmation is needed. If it is, a dialog opens
 * outside the sheet, and its confirm path calls the same local deliver helper as the direct path,
 * so a successful send always records the count and clears the input.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_broadcast_clear
import app.garrinor.ui.generated.resources.term_broadcast_none
import app.garrinor.ui.generated.resources.term_broadcast_placeholder
import app.garrinor.ui.generated.resources.term_broadcast_select_all
import app.garrinor.ui.generated.resources.term_broadcast_selected
import app.garrinor.ui.generated.resources.term_broadcast_send
import app.garrinor.ui.generated.resources.term_broadcast_sent
import app.garrinor.ui.generated.resources.term_broadcast_subtitle
import app.garrinor.ui.generated.resources.term_broadcast_title
import app.garrinor.ui.host.ProdBadge
import app.garrinor.ui.host.ProdBroadcastDialog
import app.garrinor.ui.session.BroadcastController
import app.garrinor.ui.session.BroadcastTarget
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * Трансляция команды на отмеченные цели — отдельный лист поверх
 * [MobileBottomSheet]. Отбор, отправка и проверка прода — в [BroadcastController];
 * здесь только мобильная вёрстка.
 */
@Composable
internal fun MobileBroadcastSheet(
    controller: BroadcastController,
    targets: List<BroadcastTarget>,
    onDismiss: () -> Unit,
) {
    val fonts = LocalFonts.current
    // Typed command; it survives recomposition and is reset only by a delivery that reaches at
    // least one target.
    var command by remember { mutableStateOf("") }
    // Null until the first delivery with a positive count, so the "sent" line stays hidden until
    // then; afterwards it keeps the last count even while a new command is being typed.
    var lastSentTo by remember { mutableStateOf<Int?>(null) }
    // Set by the send button instead of sending when the controller asks for confirmation; while
    // true, the dialog at the end is composed.
    var confirmProduction by remember { mutableStateOf(false) }
    // Read from the controller on each recomposition rather than remembered, so the counter
    // follows selection changes made through the controller.
    val selected = controller.selectedCount(targets)

    // Shared by the direct send path and the dialog's confirm path, so both update local state the
    // same way.
    fun deliver() {
        val delivered = controller.send(command, targets)
        // A result of zero or less leaves the command text and the previous count untouched, so
        // the user can retry without retyping; a result of 3 shows 3 and empties the field.
        if (delivered > 0) {
            lastSentTo = delivered
            command = ""
        }
    }

    // The sheet takes at most 80% of the height, and the column scrolls so a long target list
    // still reaches the input and send button.
    MobileBottomSheet(onDismiss = onDismiss, maxHeightFraction = 0.8f) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Txt(
                stringResource(Res.string.term_broadcast_title),
                color = Garrinor.colors.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Txt(
                stringResource(Res.string.term_broadcast_subtitle),
                color = Garrinor.colors.faint,
                fontSize = 12.sp,
            )

            // With no targets only a notice is shown: the selection buttons, list, input and send
            // button are not composed, so nothing can be sent.
            if (targets.isEmpty()) {
                Txt(
                    stringResource(Res.string.term_broadcast_none),
                    color = Garrinor.colors.faint,
                    fontSize = 13.sp,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Selects against the target list passed in on this composition.
                    MobileSheetButton(
                        stringResource(Res.string.term_broadcast_select_all),
                        { controller.selectAll(targets) },
                        icon = "select_all",
                        primary = false,
                    )
                    // Clearing is a method reference on the controller and takes no target list.
                    MobileSheetButton(
                        stringResource(Res.string.term_broadcast_clear),
                        controller::clearSelection,
                        icon = "backspace",
                        primary = false,
                    )
                }
                // Both numbers are passed as text; 2 of 5 selected fills the string with "2" and
                // "5".
                Txt(
                    stringResource(
                        Res.string.term_broadcast_selected,
                        selected.toString(),
                        targets.size.toString(),
                    ),
                    color = Garrinor.colors.faint,
                    fontSize = 11.5.sp,
                )

                // key(target.id) ties the remembered lambda and interaction source to the id, so
                // reordering or removing targets does not move them onto another row.
                targets.forEach { target ->
                    key(target.id) {
                        val on = controller.isSelected(target.id)
                        // Remembered per id, so the toggleable modifier receives the same callback
                        // instance across recompositions.
                        val toggle = remember(target.id) { { controller.toggle(target.id) } }
                        // Each row gets its own interaction source; paired with a null indication
                        // below, pressing the row draws no ripple.
                        val source = remember { MutableInteractionSource() }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (on) Garrinor.colors.cyan.copy(alpha = 0.10f)
                                    else Color.Transparent
                                )
                                // Вся строка — переключатель с Role.Checkbox, без ripple;
                                // иконка — чисто декоративная.
                                .toggleable(
                                    value = on,
                                    role = Role.Checkbox,
                                    interactionSource = source,
                                    indication = null,
                                    onValueChange = { toggle() },
                                )
                                .padding(horizontal = 10.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The fixed 18dp box keeps labels aligned whichever checkbox glyph is
                            // shown.
                            Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                                Sym(
                                    name = if (on) "check_box" else "check_box_outline_blank",
                                    size = 18.sp,
                                    color = if (on) Garrinor.colors.cyanBright else Garrinor.colors.faint,
                                )
                            }
                            Txt(
                                target.label,
                                color = if (on) Garrinor.colors.text else Garrinor.colors.dim,
                                fontSize = 13.sp,
                                fontFamily = fonts.mono,
                            )
                            // Production targets get a badge after their label.
                            if (target.production) ProdBadge()
                        }
                    }
                }

                // Edits only local state; the controller sees the command only at the confirmation
                // check and at send.
                MobileFormInput(
                    value = command,
                    onValueChange = { command = it },
                    placeholder = stringResource(Res.string.term_broadcast_placeholder),
                )
                lastSentTo?.let { count ->
                    Txt(
                        stringResource(Res.string.term_broadcast_sent, count.toString()),
                        color = Garrinor.colors.cyanBright,
                        fontSize = 11.5.sp,
                    )
                }
                MobileSheetButton(
                    stringResource(Res.string.term_broadcast_send),
                    {
                        // The check uses the command and targets as they are at tap time; when it
                        // returns true nothing is sent until the dialog confirms.
                        if (controller.needsProductionConfirmation(command, targets)) {
                            confirmProduction = true
                        } else {
                            deliver()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = "send",
                    primary = true,
                )
            }
            // Bottom spacing inside the scrolling column so the last button is not flush with the
            // sheet edge.
            Spacer(Modifier.height(6.dp))
        }
    }

    // Composed after the sheet, not inside it. Confirm and dismiss both reset the flag; dismissing
    // sends nothing and keeps the typed command.
    if (confirmProduction) {
        // The production count is recomputed from the controller on each composition, so it
        // matches the current selection.
        ProdBroadcastDialog(
            command = command,
            productionCount = controller.selectedProductionCount(targets),
            onConfirm = {
                confirmProduction = false
                deliver()
            },
            onDismiss = { confirmProduction = false },
        )
    }
}
