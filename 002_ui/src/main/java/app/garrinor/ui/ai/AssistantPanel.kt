/*
 * Draws the desktop assistant as a header, a scrolling conversation and a prompt row.
 * AssistantPanel reads the live state off an AiAssistantController and picks the placeholder. It
 * then passes plain values and callbacks to AssistantPanelContent, which owns only the draft text,
 * a focus requester and the list's scroll state. Sending goes through one submit lambda shared by
 * the Enter key and the button, so both check the same conditions. Two LaunchedEffects do the side
 * work: one moves focus into the field when asked and reports back, the other keeps the list
 * scrolled to its last item.
 */
package app.garrinor.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.ai.AiProviderKind
import app.garrinor.shared.ai.AiRole
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ai_panel_empty
import app.garrinor.ui.generated.resources.ai_panel_title
import app.garrinor.ui.generated.resources.settings_ai_ask
import app.garrinor.ui.generated.resources.settings_ai_prompt_placeholder_needs_key
import app.garrinor.ui.generated.resources.settings_ai_prompt_placeholder_needs_model
import app.garrinor.ui.generated.resources.settings_ai_prompt_placeholder_ready
import app.garrinor.ui.generated.resources.settings_ai_sending
import app.garrinor.ui.generated.resources.settings_clear
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * The desktop assistant panel: [ai]'s conversation, with Run/Copy/Edit ([actions]) on the
 * commands of its answers, and a prompt field. [focusRequested] puts the caret in the field, and
 * [onFocusConsumed] then tells the owner it was done. [onClose], when given, is a close button at
 * the header's end, after Clear.
 */
@Composable
fun AssistantPanel(
    ai: AiAssistantController,
    actions: AssistantCommandActions,
    modifier: Modifier = Modifier,
    focusRequested: Boolean = false,
    onFocusConsumed: () -> Unit = {},
    onClose: (() -> Unit)? = null,
) {
    // The placeholder says what's missing. A ready controller gets the ready text; otherwise a
    // DEVICE provider is told it needs a model, and every other provider that it needs a key.
    val placeholder = when {
        ai.ready -> stringResource(Res.string.settings_ai_prompt_placeholder_ready)
        ai.settings.provider == AiProviderKind.DEVICE -> stringResource(Res.string.settings_ai_prompt_placeholder_needs_model)
        else -> stringResource(Res.string.settings_ai_prompt_placeholder_needs_key)
    }
    // Hands the controller's state over as values, so the content recomposes on each change
    // without depending on the controller. ask and clearConversation go in as method references.
    AssistantPanelContent(
        turns = ai.turns,
        streaming = ai.streaming,
        error = ai.error,
        ready = ai.ready,
        busy = ai.busy,
        placeholder = placeholder,
        onAsk = ai::ask,
        onClear = ai::clearConversation,
        actions = actions,
        modifier = modifier,
        focusRequested = focusRequested,
        onFocusConsumed = onFocusConsumed,
        onClose = onClose,
    )
}

/** The panel drawn from plain values, so a preview can show it without a provider. */
@Composable
internal fun AssistantPanelContent(
    turns: List<AiTurn>,
    streaming: String?,
    error: AiFailure?,
    ready: Boolean,
    busy: Boolean,
    placeholder: String,
    onAsk: (String) -> Unit,
    onClear: () -> Unit,
    actions: AssistantCommandActions,
    modifier: Modifier = Modifier,
    focusRequested: Boolean = false,
    onFocusConsumed: () -> Unit = {},
    onClose: (() -> Unit)? = null,
) {
    val colors = Garrinor.colors
    // The draft lives only in this composable. It survives recomposition but is lost when the
    // panel leaves the composition, and the controller never sees it until it is sent.
    var input by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val list = rememberLazyListState()
    // Blank drafts, an unready provider and a request in flight are all refused, and in those
    // cases the draft stays as typed. Example: a draft of two spaces and Enter does nothing, since
    // isNotBlank is false.
    val submit = {
        if (input.isNotBlank() && ready && !busy) {
            // The draft is passed on as typed, spaces and all; it is emptied only after onAsk has
            // it.
            onAsk(input)
            input = ""
        }
    }
    // Keyed on focusRequested, so the effect runs when the flag turns true. Calling
    // onFocusConsumed lets the owner reset the flag, and a later true starts the effect again.
    LaunchedEffect(focusRequested) {
        if (focusRequested) {
            focus.requestFocus()
            onFocusConsumed()
        }
    }
    // Follows the newest text: a new turn, or the answer growing.
    LaunchedEffect(turns.size, streaming?.length, error) {
        // Runs whenever the turn count, the draft's length or the error changes. It reads the item
        // count from the list's layout info, and an empty list is skipped so a negative index is
        // never passed. Example: four items scroll to index 3.
        val count = list.layoutInfo.totalItemsCount
        if (count > 0) list.scrollToItem(count - 1)
    }
    Column(modifier.fillMaxSize().background(colors.panel)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Sym("auto_awesome", 16.sp, colors.amber)
            Txt(stringResource(Res.string.ai_panel_title), Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Clear is offered only once there is a turn; a streaming draft or an error alone
            // doesn't show it.
            if (turns.isNotEmpty()) {
                IconBtn("delete_sweep", onClear, tooltip = stringResource(Res.string.settings_clear))
            }
            // The close button appears only when the owner passed onClose, and it always sits
            // after Clear.
            onClose?.let { IconBtn("close", it, tooltip = stringResource(Res.string.shell_tip_close)) }
        }
        HLine()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The empty hint shows only when nothing else would: no turns, no draft and no error.
            // The LazyColumn is still laid over it, empty.
            if (turns.isEmpty() && streaming == null && error == null) {
                Txt(
                    stringResource(Res.string.ai_panel_empty),
                    Modifier.padding(16.dp),
                    color = colors.dim, fontSize = 12.sp, lineHeight = 17.sp,
                )
            }
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                state = list,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Assistant turns go through AssistantMessage, which gets the Run/Copy/Edit
                // actions. User turns and any other role are drawn as plain bubbles.
                items(turns.size) { i ->
                    val turn = turns[i]
                    if (turn.role == AiRole.ASSISTANT) {
                        AssistantMessage(turn.text, actions, Modifier.padding(vertical = 6.dp))
                    } else {
                        AiChatBubble(turn.role, turn.text)
                    }
                }
                // An empty draft shows an ellipsis, so the answer is seen to be coming.
                streaming?.let { draft -> item { AiChatBubble(AiRole.ASSISTANT, draft.ifEmpty { "…" }) } }
                // The error row comes after any draft, at the end of the list, so the auto-scroll
                // lands on it.
                error?.let { failure -> item { AiChatError(failure) } }
            }
        }
        HLine()
        Row(
            Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ModalTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = placeholder,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus)
                    .onPreviewKeyEvent {
                        // Only Enter without Shift sends, and only on key down, so the key-up
                        // doesn't fire a second submit. Returning true consumes the event before
                        // it reaches the field. Shift+Enter and every other key return false and
                        // go on to the field.
                        if (it.key == Key.Enter && !it.isShiftPressed && it.type == KeyEventType.KeyDown) {
                            submit()
                            true
                        } else {
                            false
                        }
                    },
            )
            // While busy the label reads as sending. The enabled check repeats submit's
            // conditions, so the button is disabled exactly when a click would do nothing.
            PrimaryButton(
                if (busy) stringResource(Res.string.settings_ai_sending) else stringResource(Res.string.settings_ai_ask),
                onClick = submit,
                enabled = ready && !busy && input.isNotBlank(),
            )
        }
    }
}
