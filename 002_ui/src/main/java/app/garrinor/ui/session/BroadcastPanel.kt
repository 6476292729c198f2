package app.garrinor.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.shared.terminal.TerminalState
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_broadcast_clear
import app.garrinor.ui.generated.resources.term_broadcast_none
import app.garrinor.ui.generated.resources.term_broadcast_placeholder
import app.garrinor.ui.generated.resources.term_broadcast_selected
import app.garrinor.ui.generated.resources.term_broadcast_select_all
import app.garrinor.ui.generated.resources.term_broadcast_send
import app.garrinor.ui.generated.resources.term_broadcast_sent
import app.garrinor.ui.generated.resources.term_broadcast_subtitle
import app.garrinor.ui.generated.resources.term_broadcast_title
import app.garrinor.ui.host.ProdBadge
import app.garrinor.ui.host.ProdBroadcastDialog
import app.garrinor.ui.terminal.TerminalScreenState
import app.garrinor.ui.theme.Garrinor

import org.jetbrains.compose.resources.stringResource

/**
 * Builds the broadcast targets from the open panes of [sessions]: only panes
 * whose connection is `Connected` with a terminal contribute a target, so a
 * closed or connecting pane is left out.
 */
fun broadcastTargets(
    sessions: SessionsController?,
    /** Whether the host with the given id is a production host. Marks the
     *  target's row with the PROD badge and drives the production
     *  confirmation before a send. */
    isProduction: (hostId: String) -> Boolean = { false },
): List<BroadcastTarget> {
    // With no sessions controller there are no targets, and the panel shows its empty-list
    // message.
    val c = sessions ?: return emptyList()
    // Targets come out tab by tab, then pane by pane, so the checkbox order follows the tab and
    // pane order.
    return c.tabs.flatMap { tab ->
        tab.panes.mapNotNull { pane ->
            val live = (pane.controller.uiState as? ConnectionUiState.Connected)?.terminal
                ?: return@mapNotNull null
            BroadcastTarget(
                id = pane.id,
                label = pane.displayTitle.ifBlank { pane.subtitle },
                production = isProduction(pane.hostId),
            ) { text ->
                // Skip (report not delivered) a target whose terminal is no
                // longer open.
                val delivered = live.state.value is TerminalState.Open
                // Input is written only to a terminal that is still Open; a closed one returns
                // false and is not counted as reached.
                if (delivered) live.typeInput(text, false, false)
                delivered
            }
        }
    }
}

/**
 * The broadcast overlay: header + subtitle, a checkbox list of the targets
 * with select-all / clear and the selected count, a command field, and an
 * action row with the delivery count and a send button. A production target
 * carries the PROD badge, and a send that needs it goes through a confirmation.
 *
 * `controller` owns the selection and the send over `targets`; selection is
 * keyed by the target id.
 */
@Composable
fun BroadcastPanel(
    controller: BroadcastController,
    targets: List<BroadcastTarget>,
    onDismiss: () -> Unit,
) {
    val mono = LocalFonts.current.mono
    // The command text and the number of targets the last send reached
    // (null until a send).
    var command by remember { mutableStateOf("") }
    var sentTo by remember { mutableStateOf<Int?>(null) }
    // Focus the command field once when the panel opens; with no targets the field isn't composed.
    val focusRequester = remember { FocusRequester() }
    // Unit as the key means this runs once each time the panel enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { if (targets.isNotEmpty()) focusRequester.requestFocus() }
    // The selection lives in the controller and is counted against the current targets on each
    // recomposition.
    val selectedCount = controller.selectedCount(targets)

    // Shows the production confirmation before a send that the controller
    // says needs it.
    var confirmProd by remember { mutableStateOf(false) }
    // This count is recomputed on every recomposition, so the confirmation shows the production
    // count for the current selection.
    val productionScopedCount = controller.selectedProductionCount(targets)
    // Sends to the targets; on delivery records the count and clears the field.
    // Used by the direct submit and by the confirmation's confirm.
    val transmit: () -> Unit = {
        val reached = controller.send(command, targets)
        if (reached > 0) {
            // When the send reaches no one, nothing changes here: the previous count stays shown
            // and the typed command is kept so it can be sent again.
            sentTo = reached
            command = ""
        }
    }
    // Submit = click the send button OR Enter. A command that needs production
    // confirmation only opens the dialog; the delivery waits on its confirm.
    val submit: () -> Unit = {
        if (controller.needsProductionConfirmation(command, targets)) confirmProd = true else transmit()
    }

    // The panel sits near the top over the dismissable scrim.
    ModalScrim(onDismiss = onDismiss, contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .padding(top = 90.dp)
                .width(520.dp)
                .consumeClicks()
                .clip(RoundedCornerShape(10.dp))
                .background(Garrinor.colors.surface2)
                .border(1.dp, Garrinor.colors.lineStrong, RoundedCornerShape(10.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column {
                Txt(stringResource(Res.string.term_broadcast_title), color = Garrinor.colors.textBright, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Txt(stringResource(Res.string.term_broadcast_subtitle), color = Garrinor.colors.faint, fontSize = 11.sp)
            }
            // With no targets, the list, the command field and the send button are all left out,
            // and only the message is shown.
            if (targets.isEmpty()) {
                Txt(stringResource(Res.string.term_broadcast_none), color = Garrinor.colors.faint, fontSize = 12.sp, fontFamily = mono)
            } else {
                // Bulk selection: select every target (or clear) in one tap,
                // then the per-target checkboxes below refine it.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChipButton(
                        label = stringResource(Res.string.term_broadcast_select_all),
                        color = Garrinor.colors.cyan,
                        onClick = { controller.selectAll(targets) },
                        size = 11.sp,
                        verticalPadding = 4.dp,
                    )
                    ChipButton(
                        label = stringResource(Res.string.term_broadcast_clear),
                        color = Garrinor.colors.dim,
                        onClick = controller::clearSelection,
                        size = 11.sp,
                        verticalPadding = 4.dp,
                    )
                    // The selected count and the total are passed as strings, for example 2 and 5
                    // when two of five targets are checked.
                    Txt(
                        text = stringResource(
                            Res.string.term_broadcast_selected,
                            selectedCount.toString(),
                            targets.size.toString(),
                        ),
                        modifier = Modifier.padding(start = 4.dp),
                        color = Garrinor.colors.faint,
                        fontSize = 11.sp,
                    )
                }
                Column(
                    Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    targets.forEach { t ->
                        // Keyed on the target id, not the list position, so a
                        // row's state follows its target when the list changes.
                        key(t.id) {
                            // Selection is read from the controller by id, so a row shows the
                            // right check even after the target list is rebuilt.
                            TargetRow(
                                label = t.label,
                                selected = controller.isSelected(t.id),
                                production = t.production,
                                mono = mono,
                                onToggle = { controller.toggle(t.id) },
                            )
                        }
                    }
                }
                CommandField(
                    value = command,
                    onValueChange = { command = it },
                    mono = mono,
                    focus = focusRequester,
                    onSubmit = submit,
                )
                // The action row: optional delivery count on the left,
                // the send button pushed right.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // This copies the state into a local val so the null check smart-casts n to a
                    // plain Int.
                    val n = sentTo
                    if (n == null) {
                        // With no count yet, an empty weighted box takes the spare width so the
                        // send button stays on the right.
                        Box(Modifier.weight(1f))
                    } else {
                        Txt(stringResource(Res.string.term_broadcast_sent, n.toString()), Modifier.weight(1f), Garrinor.colors.cyanBright, 11.sp)
                    }
                    PrimaryButton(stringResource(Res.string.term_broadcast_send), icon = "send", onClick = submit, modifier = Modifier.testTag("form.save"))
                }
            }
        }
    }
    // The production confirmation sits over the broadcast panel. Confirming closes
    // it and sends; dismissing closes it and keeps the typed command.
    if (confirmProd) {
        // This is composed after the scrim, so the confirmation draws above the broadcast panel.
        ProdBroadcastDialog(
            command = command,
            productionCount = productionScopedCount,
            onConfirm = { confirmProd = false; transmit() },
            onDismiss = { confirmProd = false },
        )
    }
}

@Composable
private fun TargetRow(
    label: String,
    selected: Boolean,
    production: Boolean,
    mono: FontFamily,
    onToggle: () -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) Garrinor.colors.cyan10 else Color.Transparent)
            // The whole row is the checkbox, so the toggle spans the label
            // and the PROD badge, not just the glyph.
            .toggleable(value = selected, onValueChange = { onToggle() }, role = Role.Checkbox)
            .padding(horizontal = 8.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            Sym(
                if (selected) "check_box" else "check_box_outline_blank",
                size = 16.sp,
                color = if (selected) Garrinor.colors.cyanBright else Garrinor.colors.faint,
            )
        }
        Txt(label, color = if (selected) Garrinor.colors.textBright else Garrinor.colors.dim, fontSize = 12.5.sp, fontFamily = mono)
        // Production targets carry the PROD badge.
        if (production) ProdBadge()
    }
}

@Composable
private fun CommandField(
    value: String,
    onValueChange: (String) -> Unit,
    mono: FontFamily,
    focus: FocusRequester,
    onSubmit: () -> Unit,
) {
    // A bare single-line input on the terminal background; Enter submits.
    val colors = Garrinor.colors
    val fieldShape = RoundedCornerShape(7.dp)
    val textColor = colors.textBright
    // The style is remembered per font and text colour, and is rebuilt only when either one
    // changes.
    val textStyle = remember(mono, textColor) { TextStyle(color = textColor, fontSize = 13.sp, fontFamily = mono) }
    Box(
        Modifier
            .fillMaxWidth()
            .clip(fieldShape)
            .background(colors.terminalBg)
            // A faint cyan edge.
            .border(1.dp, colors.cyan14, fieldShape)
            .padding(horizontal = 11.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder sits under the bare input while it is empty.
        if (value.isEmpty()) {
            // The placeholder is composed before the text field, so the field's caret and text
            // draw over it.
            Txt(
                stringResource(Res.string.term_broadcast_placeholder),
                color = colors.faint,
                fontSize = 13.sp,
                fontFamily = mono,
            )
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = textStyle,
            cursorBrush = SolidColor(colors.cyan),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .fieldName(stringResource(Res.string.term_broadcast_placeholder))
                .testTag("form.field")
                // Enter (on key down) submits the command and is consumed
                // before the field handles it.
                .onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
                        onSubmit()
                        true
                    } else {
                        false
                    }
                },
        )
    }
}
