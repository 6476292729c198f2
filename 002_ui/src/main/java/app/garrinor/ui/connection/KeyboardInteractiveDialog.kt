/*
 * Shows a modal for SSH keyboard-interactive login that collects one answer per server prompt and
 * hands the list back through a controller. KeyboardInteractiveHost watches the controller's
 * pending state and, when it holds a request, renders KeyboardInteractiveDialog for it; both
 * dismiss and submit pass that request's id back. The dialog keeps the answers in a snapshot state
 * list sized to the prompt count, recreated whenever the request id changes, and each PromptField
 * writes only its own slot by index. Every server-supplied string goes through sanitizeServerText
 * with a length cap for its kind before it is shown.
 */
package app.garrinor.ui.connection

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.shared.ssh.KeyboardInteractiveChallenge
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.design.rememberPromptFocus
import app.garrinor.ui.design.sanitizeServerText
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.generated.resources.shell_kbdint_asks
import app.garrinor.ui.generated.resources.shell_kbdint_continue
import app.garrinor.ui.generated.resources.shell_kbdint_jump
import app.garrinor.ui.generated.resources.shell_kbdint_title
import app.garrinor.ui.nav.PlatformBackHandler
import app.garrinor.ui.theme.Garrinor

import org.jetbrains.compose.resources.stringResource

/**
 * Length cap for single-line server text, used for both the endpoint and the challenge name.
 */
private const val MAX_TITLE_CHARS = 120

/**
 * Cap for the instruction block, the only server text sanitized with its newlines kept.
 */
private const val MAX_INSTRUCTION_CHARS = 600

/**
 * Cap for each prompt; the sanitized prompt is both the visible label and part of the field's
 * name.
 */
private const val MAX_PROMPT_CHARS = 200

/**
 * The answer step of a keyboard-interactive login: the server's instruction
 * text above one field per prompt. [onSubmit] receives the answers, in order;
 * [onDismiss] closes the dialog. Echoed prompts render in plain text, masked
 * ones stay hidden.
 */
@Composable
fun KeyboardInteractiveDialog(
    requestId: Long,
    challenge: KeyboardInteractiveChallenge,
    onDismiss: () -> Unit,
    onSubmit: (List<String>) -> Unit,
) {
    // One shared interaction source, used with indication = null on both the scrim and the card,
    // so taps there draw no ripple.
    val noop = remember { MutableInteractionSource() }
    // Reset on a new request so stale answers never repeat.
    val answers = remember(requestId) {
        // Spreading an array of empty strings gives the list one slot per prompt, so answers[i]
        // exists for every index before any typing; with zero prompts it is empty and submit sends
        // an empty list.
        mutableStateListOf(*Array(challenge.prompts.size) { "" })
    }
    // Keyed on requestId like the answers, so each new exchange gets a fresh requester and a
    // scroll position back at the top.
    val first = remember(requestId) { FocusRequester() }
    val scroll = remember(requestId) { ScrollState(0) }
    // toList hands the callback a plain copy of the current answers, not the live state list the
    // fields keep editing.
    val submit = { onSubmit(answers.toList()) }
    val focus = rememberPromptFocus(first, requestId)
    // The system back action dismisses, the same as Cancel or a tap on the scrim.
    PlatformBackHandler(onBack = onDismiss)

    // The full-screen scrim dismisses the dialog when a tap lands outside the card.
    Box(
        modifier = focus.fillMaxSize()
            .background(Garrinor.colors.modalScrim)
            .clickable(interactionSource = noop, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card's no-op clickable consumes taps inside it so they never reach the scrim's
        // onDismiss; its width is capped at 420dp and it scrolls when there are many prompts.
        Column(
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().padding(20.dp)
                .clip(RoundedCornerShape(12.dp)).background(Garrinor.colors.surfaceDeep)
                .border(1.dp, Garrinor.colors.cyan14, RoundedCornerShape(12.dp))
                .clickable(interactionSource = noop, indication = null, onClick = {})
                .verticalScroll(scroll).padding(26.dp),
        ) {
            Txt(stringResource(Res.string.shell_kbdint_title), fontSize = 16.sp,
                color = Garrinor.colors.text, fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.2).sp)
            // The endpoint line appears only when the challenge names one.
            if (challenge.endpoint.isNotBlank()) {
                Txt(
                    sanitizeServerText(challenge.endpoint, MAX_TITLE_CHARS, false),
                    modifier = Modifier.padding(top = 4.dp),
                    color = Garrinor.colors.dim, fontSize = 12.5.sp,
                    fontFamily = LocalFonts.current.mono,
                )
            }
            // The hop flag adds a line marking the login as going through a jump host.
            if (challenge.hop) {
                Txt(stringResource(Res.string.shell_kbdint_jump),
                    modifier = Modifier.padding(top = 4.dp),
                    color = Garrinor.colors.dim, fontSize = 12.5.sp)
            }
            // Server-controlled text is sanitized at this boundary.
            val name = sanitizeServerText(challenge.name, MAX_TITLE_CHARS, false)
            // Newlines are kept here so multi-line server instructions keep their layout, unlike
            // the name and the prompts.
            val instruction = sanitizeServerText(
                challenge.instruction, maxChars = MAX_INSTRUCTION_CHARS, keepNewlines = true,
            )
            Txt(stringResource(Res.string.shell_kbdint_asks),
                modifier = Modifier.padding(top = 14.dp, bottom = 5.dp),
                color = Garrinor.colors.faint, fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
            // Checked on the sanitized values, so the boxed block appears only if at least one of
            // them has visible text after sanitizing.
            if (name.isNotBlank() || instruction.isNotBlank()) {
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp))
                        .background(Garrinor.colors.bg)
                        .padding(horizontal = 11.dp, vertical = 9.dp),
                ) {
                    if (name.isNotBlank()) {
                        Txt(name, color = Garrinor.colors.text, fontSize = 12.5.sp,
                            lineHeight = 18.sp)
                    }
                    if (instruction.isNotBlank()) {
                        // The top gap is added only when a name line sits above the instruction.
                        Txt(instruction,
                            modifier = if (name.isBlank()) Modifier else Modifier.padding(top = 2.dp),
                            color = Garrinor.colors.dim, fontSize = 12.5.sp,
                            lineHeight = 18.sp)
                    }
                }
            }

            // The index ties each field to answers[i], so the submitted list follows prompt order
            // exactly.
            challenge.prompts.forEachIndexed { i, prompt ->
                val promptText = sanitizeServerText(prompt.text, MAX_PROMPT_CHARS, false)
                Txt(promptText,
                    modifier = Modifier.padding(top = 16.dp, bottom = 5.dp),
                    color = Garrinor.colors.faint, fontSize = 11.sp,
                    fontFamily = LocalFonts.current.mono)
                // A prompt with echo false is masked, and only the final index gets last = true,
                // which sets its IME action to Done.
                PromptField(
                    value = answers[i],
                    onValueChange = { answers[i] = it },
                    label = promptText,
                    masked = !prompt.echo,
                    last = i == challenge.prompts.lastIndex,
                    onSubmit = submit,
                    modifier = if (i == 0) Modifier.focusRequester(first) else Modifier,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The test tags let UI tests find Cancel and Continue apart from each other.
                CancelButton(stringResource(Res.string.shell_cancel), onDismiss,
                    Modifier.testTag("form.cancel"))
                PrimaryButton(stringResource(Res.string.shell_kbdint_continue), submit,
                    modifier = Modifier.testTag("form.save"))
            }
        }
    }
}

/** One answer field; masked when the prompt did not echo. */
@Composable
private fun PromptField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    masked: Boolean,
    last: Boolean,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The font and colour are read outside remember so the text style below is rebuilt only when
    // one of them changes.
    val fonts = LocalFonts.current
    val textColor = Garrinor.colors.text
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
        textStyle = remember(fonts.ui, textColor) {
            // Built inside remember keyed on font and colour, so recomposition reuses one
            // TextStyle until either changes.
            TextStyle(color = textColor, fontSize = 13.sp, fontFamily = fonts.ui)
        },
        cursorBrush = SolidColor(Garrinor.colors.cyan),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = if (last) ImeAction.Done else ImeAction.Next,
        ),
        // Done on the last prompt submits the whole exchange.
        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        modifier = modifier.fillMaxWidth().fieldName(
            stringResource(Res.string.shell_kbdint_asks) + " " + label,
        ).testTag("form.field"),
        decorationBox = { inner ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp))
                    .background(Garrinor.colors.bg)
                    .border(1.dp, Garrinor.colors.cyan14, RoundedCornerShape(7.dp))
                    .padding(horizontal = 11.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon follows masking: a key for hidden answers, a keyboard for echoed ones.
                Sym(if (masked) "key" else "keyboard", color = Garrinor.colors.faint, size = 16.sp)
                // Weight 1 lets the inner text field take all the width left over after the icon.
                Box(Modifier.weight(1f)) { inner() }
            }
        },
    )
}

/**
 * Host for [KeyboardInteractiveDialog]: renders the dialog whenever the
 * controller has a pending exchange.
 */
@Composable
fun KeyboardInteractiveHost(controller: KeyboardInteractivePromptController?) {
    // A null controller renders nothing, so callers can always place the host.
    val pending = controller?.pending ?: return
    val req by pending.collectAsState()
    // A null request means no exchange is pending, and the dialog leaves the composition.
    val r = req ?: return
    // The request id is captured in both callbacks, so a dismiss or submit always reports the id
    // of the exchange that was on screen.
    KeyboardInteractiveDialog(
        requestId = r.id,
        challenge = r.challenge,
        onDismiss = { controller.dismiss(r.id) },
        onSubmit = { answers -> controller.submit(answers, r.id) },
    )
}
