/*
 * Draws the mobile terminal's assistant strip and a bar that offers to open a path in Files. The
 * AI bar reads the controller's pending proposal, risk, explanation, busy flag, notice and policy
 * on each composition, and picks the one view that fills the row in that order of precedence. Taps
 * go back to the controller as ask, explain, confirm or dismiss. A confirmed command is written to
 * the terminal state. Local state holds the typed prompt and, per proposal, an armed flag and a
 * fit measurement that together decide whether a tap runs the command or asks again.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.shared.ai.CommandRisk
import app.garrinor.ui.ai.AiNotice
import app.garrinor.ui.ai.AssistantAnswer
import app.garrinor.ui.ai.TerminalAiController
import app.garrinor.ui.ai.aiBlockedMessage
import app.garrinor.ui.ai.aiFailureMessage
import app.garrinor.ui.ai.commandRiskReasonText
import app.garrinor.ui.ai.shortLabel
import app.garrinor.ui.design.ClippedNotice
import app.garrinor.ui.design.CommandQuote
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.design.labelUppercase
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_ai_ask_short
import app.garrinor.ui.generated.resources.term_ai_confirm
import app.garrinor.ui.generated.resources.term_ai_dismiss
import app.garrinor.ui.generated.resources.term_ai_explain_reading
import app.garrinor.ui.generated.resources.term_ai_not_a_command
import app.garrinor.ui.generated.resources.term_ai_run
import app.garrinor.ui.generated.resources.term_ai_run_anyway
import app.garrinor.ui.generated.resources.term_ai_thinking
import app.garrinor.ui.generated.resources.term_open_path_in_files
import app.garrinor.ui.terminal.TerminalScreenState
import app.garrinor.ui.theme.Garrinor

import org.jetbrains.compose.resources.stringResource

/**
 * The height cap handed to CommandQuote, and the limit that its onFitsChanged measurement reports
 * against, so it also decides when a proposal counts as clipped.
 */
private const val COMMAND_MAX_LINES = 6

/**
 * The assistant strip docked on the mobile terminal. It shows one of:
 *
 * - Idle: prompt field, explain (scope = selection, or the last command's
 *   output when nothing is selected), permission label and send, in one row.
 * - A proposal: up to 6 lines of the quoted command on a tinted strip, one
 *   notice line ([commandRiskReasonText] wording for a classified risk), and
 *   its action. A severe or clipped proposal asks once more (`Run anyway`)
 *   before the next tap confirms.
 * - An explanation, or a typed notice (blocked by policy, a question, not a
 *   command, failure), in place of the row until dismissed.
 */
@Composable
fun MobileAiBarInput(
    controller: TerminalAiController,
    terminal: TerminalScreenState,
) {
    val colors = Garrinor.colors
    val type = LocalFonts.current
    // Kept with remember rather than rememberSaveable, so the typed prompt survives recomposition
    // but not recreation of the composition.
    var prompt by remember { mutableStateOf("") }
    // Shared by the send button and the keyboard's Send action. Whitespace-only input is ignored
    // and left in the field, and the field is cleared only after a non-blank prompt was handed to
    // the controller.
    val askSubmit = {
        val text = prompt.trim()
        if (text.isNotEmpty()) {
            controller.ask(text)
            prompt = ""
        }
    }

    val pending = controller.pending
    val explanation = controller.explanation
    val pendingRisk = controller.pendingRisk
    // With no risk classification, the proposal is treated as CommandRisk.None, which selects
    // pendingInfo as the info line and the dim info colour.
    val risk = pendingRisk?.risk ?: CommandRisk.None
    // Severe means either a Danger classification or a proposal flagged destructive whatever its
    // risk level. Either way it takes the sunset colours, the block icon and the two-tap
    // confirmation.
    val blocked = risk == CommandRisk.Danger ||
        (controller.pendingRisk?.destructive == true)
    // Arming resets whenever a new proposal lands: each proposal is confirmed
    // on its own explicit tap(s), never inherited from the last one.
    var armed by remember(pending) { mutableStateOf(false) }
    // null = not measured yet, false = does not fit in COMMAND_MAX_LINES,
    // true = fits.
    var fits by remember(pending) { mutableStateOf<Boolean?>(null) }
    // Clipped only once measurement reports a miss. While fits is still null the proposal is not
    // clipped, so ClippedNotice and the amber accent wait for the first measurement.
    val clipped = fits == false
    // The first tap only arms until the command is known to fit and is not severe.
    val unconfirmed = pending != null && (blocked || fits != true)
    // Unlike unconfirmed, this ignores the unmeasured state. For example, a non-severe proposal
    // with fits == null has unconfirmed true and warns false: the chip still reads Run, and the
    // first tap only arms. If fits then becomes true, unconfirmed turns false and the next tap
    // confirms.
    val warns = pending != null && (blocked || fits == false)
    // Severe proposals take the sunset palette, clipped ones amber.
    val accent = when {
        blocked -> colors.sunset
        clipped -> colors.amber
        else -> colors.moss
    }

    // The strip is tinted at 8% of the accent only while a proposal is shown. Every other state
    // uses the plain surface.
    val rowBackground = if (pending != null) accent.copy(alpha = 0.08f) else colors.surface2
    Column(Modifier.fillMaxWidth().background(rowBackground)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon follows the same precedence as the content below. A proposal wins over an
            // explanation, and the sparkle icon covers busy, notice and idle alike.
            Sym(
                when {
                    pending != null -> if (blocked) "block" else "terminal"
                    explanation != null -> "summarize"
                    else -> "auto_awesome"
                },
                size = 16.sp,
                color = if (pending != null) accent else colors.amber,
            )

            // Weight 1f gives the content all the width left between the icon and the trailing
            // buttons or chips.
            Box(Modifier.weight(1f)) {
                // Branch order matters: a pending proposal hides any explanation, an explanation
                // hides the busy text, and busy hides a notice. The prompt field appears only when
                // none of these apply.
                when {
                    // The proposal owns the row: command on the left, a single
                    // status line on the right. Selection stays live.
                    pending != null -> {
                        val infoColor = if (blocked) colors.sunset
                            else if (risk == CommandRisk.Warn) colors.amber
                            else colors.dim
                        // A classified risk shows its reason wording instead of pendingInfo. If
                        // the risk has no reason, nothing is shown, because the let yields null
                        // and the Txt below is skipped.
                        val info = when {
                            risk != CommandRisk.None ->
                                controller.pendingRisk?.reason?.let { commandRiskReasonText(it) }
                            else -> controller.pendingInfo
                        }
                        Column {
                            // Wrapping the command and its status in a selection container lets
                            // the user copy the proposed command before running it.
                            SelectionContainer {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    val commandColor = if (blocked) colors.sunset else colors.text
                                    // Both children carry weight 1f, so the status line cannot
                                    // squeeze the command out. fill = false lets a short command
                                    // stay narrower than its share. Each reported measurement
                                    // writes fits, which on the next composition changes clipped,
                                    // unconfirmed, warns and the accent.
                                    CommandQuote(
                                        pending,
                                        maxLines = COMMAND_MAX_LINES,
                                        modifier = Modifier.weight(1f, fill = false),
                                        color = commandColor,
                                        softWrap = true,
                                        onFitsChanged = { fits = it },
                                    )
                                    if (info != null) {
                                        Txt(
                                            info,
                                            Modifier.weight(1f),
                                            color = infoColor,
                                            fontSize = 10.5.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                            // pending is smart-cast to non-null here, so its length is the full
                            // character count, not just the part visible in the capped lines.
                            ClippedNotice(clipped, pending.length)
                        }
                    }
                    explanation != null -> {
                        // An empty explanation string shows the reading text in place of an answer
                        // body.
                        if (explanation.isEmpty()) {
                            Txt(
                                stringResource(Res.string.term_ai_explain_reading),
                                color = colors.dim,
                                fontSize = 13.sp,
                            )
                        } else {
                            // Scrolls inside the strip instead of growing.
                            Column(
                                Modifier
                                    .heightIn(max = 160.dp)
                                    .verticalScroll(rememberScrollState()),
                            ) {
                                SelectionContainer {
                                    // safeText runs once per distinct explanation string and is
                                    // reused across recompositions.
                                    Txt(
                                        remember(explanation) { AssistantAnswer.safeText(explanation) },
                                        color = colors.text,
                                        fontSize = 12.sp,
                                        lineHeight = 17.sp,
                                    )
                                }
                            }
                        }
                    }
                    // Reached only with no proposal and no explanation, so the thinking text takes
                    // the place of any notice or prompt field.
                    controller.busy -> Txt(
                        stringResource(Res.string.term_ai_thinking),
                        color = colors.dim,
                        fontSize = 13.sp,
                    )
                    controller.notice != null -> SelectionContainer {
                        // Every notice uses amber except Error, which uses sunset. Rejected and
                        // NoAnswer share the same not-a-command text. Error is limited to one
                        // line, the others to two, each ending in an ellipsis.
                        when (val notice = controller.notice!!) {
                            is AiNotice.Blocked -> Txt(
                                aiBlockedMessage(notice.reason),
                                color = colors.amber, fontSize = 12.sp, maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            is AiNotice.Ask -> Txt(
                                notice.question,
                                color = colors.amber, fontSize = 12.sp, maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            AiNotice.Rejected, AiNotice.NoAnswer -> Txt(
                                stringResource(Res.string.term_ai_not_a_command),
                                color = colors.amber, fontSize = 12.sp, maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            is AiNotice.Error -> Txt(
                                aiFailureMessage(notice.failure),
                                color = colors.sunset, fontSize = 12.sp, maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    else -> {
                        val placeholder = stringResource(Res.string.term_ai_ask_short)
                        // The placeholder is drawn first in the Box and the field overlays it. It
                        // shows only while the prompt is empty, so it disappears on the first
                        // typed character.
                        if (prompt.isEmpty()) {
                            Txt(
                                placeholder,
                                color = colors.dim,
                                fontSize = 13.sp,
                            )
                        }
                        // BasicTextField, not M3 TextField: no container, no
                        // indicator.
                        BasicTextField(
                            value = prompt,
                            onValueChange = { prompt = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .fieldName(placeholder),
                            singleLine = true,
                            textStyle = TextStyle(
                                color = colors.text,
                                fontSize = 13.sp,
                            ),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(onSend = { askSubmit() }),
                            cursorBrush = SolidColor(colors.cyan),
                        )
                    }
                }
            }

            if (pending != null) {
                // Label walk-through: a non-severe, fitting proposal reads Run, and one tap
                // confirms. A severe or clipped one reads Run anyway; a tap arms it and the label
                // becomes Confirm; a second tap confirms.
                val runLabel = when {
                    !warns -> stringResource(Res.string.term_ai_run)
                    !armed -> stringResource(Res.string.term_ai_run_anyway)
                    else -> stringResource(Res.string.term_ai_confirm)
                }
                MobileAiChip(runLabel, accent) {
                    // Arming never sends anything. Because armed is keyed on pending, a new
                    // proposal always starts disarmed, even if the previous one was armed.
                    if (unconfirmed && !armed) {
                        armed = true
                    } else {
                        // Sends the confirmed command to the shell.
                        controller.confirm()?.let { terminal.sendUserInputGuarded(it + "\r") }
                    }
                }
                // Dismiss is offered beside the run chip so a proposal can be dropped without
                // running it.
                MobileAiChip(stringResource(Res.string.term_ai_dismiss), colors.faint) {
                    controller.dismiss()
                }
            } else if (explanation != null || controller.notice != null) {
                MobileAiChip(stringResource(Res.string.term_ai_dismiss), colors.faint) {
                    controller.dismiss()
                }
            } else {
                // The explain button and the send button are disabled while the controller is
                // busy. Because the busy text has no trailing chips of its own, this idle layout
                // is what shows next to it.
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(colors.overlaySoft)
                        .border(1.dp, colors.line, RoundedCornerShape(7.dp))
                        .clickable(enabled = !controller.busy) {
                            // Selection when there is one, else the last
                            // command's output, else the whole output.
                            val scope = terminal.selectedText()
                                ?: terminal.lastOutput()
                                ?: terminal.output
                            // The chosen scope is a single string handed to the controller. The
                            // fallback chain means explain always has output to work on, even with
                            // nothing selected and no last command.
                            controller.explain(scope)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Sym("summarize", size = 16.sp, color = colors.amber)
                }
                // Permission label: glance-only.
                Txt(
                    labelUppercase(shortLabel(controller.policy)),
                    color = colors.faint,
                    fontSize = 10.sp,
                    fontFamily = type.mono,
                )
                // Same action as the keyboard's Send. A blank prompt makes the tap a no-op rather
                // than an empty request.
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(colors.cyan)
                        .clickable(enabled = !controller.busy) { askSubmit() },
                    contentAlignment = Alignment.Center,
                ) {
                    // ink on the cyan fill keeps the arrow readable against the filled button.
                    Sym("arrow_upward", size = 16.sp, color = colors.ink)
                }
            }
        }
    }
}

/**
 * One-tap offer to open [path] in the Files browser.
 */
@Composable
fun MobileOpenPathBar(path: String, onClick: () -> Unit) {
    val colors = Garrinor.colors
    val type = LocalFonts.current
    // The whole row is the touch target. padding comes after clickable, so the padded area also
    // responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym("drive_file_move", size = 16.sp, color = colors.cyanBright)
        Txt(
            stringResource(Res.string.term_open_path_in_files),
            color = colors.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        // StartEllipsis trims from the front, so a long path keeps its final segments visible.
        // Weight 1f confines it to the width left after the icon and label.
        Txt(
            path,
            Modifier.weight(1f),
            color = colors.dim,
            fontSize = 11.5.sp,
            fontFamily = type.mono,
            maxLines = 1,
            overflow = TextOverflow.StartEllipsis,
        )
    }
}

@Composable
private fun MobileAiChip(label: String, color: Color, onClick: () -> Unit) {
    // The chip is built from one colour: the fill at 16% alpha, the border at 50% and the label at
    // full strength. clip comes before background and clickable, so both the fill and the touch
    // feedback follow the rounded corners.
    Box(
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 5.dp),
    ) {
        // The label uses the same colour as the border, so the faint Dismiss chip reads quieter
        // than the accent-coloured run chip.
        Txt(label, color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
    }
}
