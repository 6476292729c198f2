/*
 * Renders the phone AI and privacy screen from the controller in LocalAi. It shows a back header
 * and, only when a controller is present, a scrollable column with the provider cards, the BYOK
 * endpoint, key and model form inside them, and a collapsible quick-chat area once the assistant
 * is enabled. The chat area reads turns, the streaming draft and the error straight from the
 * controller and sends prompts through ask. The BYOK form keeps its edits in the state from
 * rememberByokModelState and hands them to the controller only when Save is pressed.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import app.garrinor.shared.ai.AiProviderKind
import app.garrinor.shared.ai.AiRole
import app.garrinor.ui.ai.AiAssistantController
import app.garrinor.ui.ai.AiChatBubble
import app.garrinor.ui.ai.AiChatError
import app.garrinor.ui.ai.AiQuickChatHeader
import app.garrinor.ui.ai.byokHintMessage
import app.garrinor.ui.ai.isInsecureAiEndpoint
import app.garrinor.ui.ai.rememberByokModelState
import app.garrinor.ui.ai.ModelPickerMenu
import app.garrinor.ui.app.LocalAi
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.ComboArrow
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.more_ai_privacy
import app.garrinor.ui.generated.resources.settings_ai_live_subtitle
import app.garrinor.ui.generated.resources.settings_ai_off_note
import app.garrinor.ui.generated.resources.settings_ai_quick_chat
import app.garrinor.ui.generated.resources.settings_ai_quick_chat_desc
import app.garrinor.ui.generated.resources.settings_ai_prompt_placeholder_ready
import app.garrinor.ui.generated.resources.settings_ai_prompt_placeholder_needs_model
import app.garrinor.ui.generated.resources.settings_ai_prompt_placeholder_needs_key
import app.garrinor.ui.generated.resources.settings_ai_sending
import app.garrinor.ui.generated.resources.settings_ai_ask
import app.garrinor.ui.generated.resources.settings_clear
import app.garrinor.ui.generated.resources.settings_ai_field_endpoint
import app.garrinor.ui.generated.resources.settings_ai_placeholder_endpoint
import app.garrinor.ui.generated.resources.sync_insecure_url_warning
import app.garrinor.ui.generated.resources.settings_ai_field_api_key
import app.garrinor.ui.generated.resources.settings_ai_placeholder_api_key
import app.garrinor.ui.generated.resources.settings_ai_field_model
import app.garrinor.ui.generated.resources.settings_ai_placeholder_model
import app.garrinor.ui.generated.resources.settings_ai_models_empty
import app.garrinor.ui.generated.resources.settings_ai_search_models
import app.garrinor.ui.generated.resources.settings_ai_show_models
import app.garrinor.ui.generated.resources.settings_save
import app.garrinor.ui.generated.resources.settings_ai_refreshing
import app.garrinor.ui.generated.resources.settings_ai_refresh_models
import app.garrinor.ui.generated.resources.settings_ai_key_saved
import app.garrinor.ui.generated.resources.settings_ai_not_configured
import app.garrinor.ui.settings.AiProviderCards
import app.garrinor.ui.theme.Garrinor

/**
 * Mobile AI & privacy screen: the provider cards with the phone BYOK fields, plus the opt-in
 * quick-chat sandbox once the assistant is enabled.
 */
@Composable
fun MobileAiScreen(state: MobileDesignState) {
    // The controller can be null; in that case the screen stops right after the header.
    val ai = LocalAi.current
    val colors = Garrinor.colors

    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header is composed before the null check, so the back action through state.pop works
        // even when no assistant is available.
        MobilePushHeader(title = stringResource(Res.string.more_ai_privacy), onBack = state::pop)
        // Returning from the outer Column lambda skips all remaining content, so nothing below
        // this line ever sees a null controller.
        if (ai == null) return@Column
        // imePadding comes before verticalScroll, so the keyboard inset shrinks the scrollable
        // viewport instead of covering the lower inputs.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Txt(
                stringResource(Res.string.settings_ai_live_subtitle),
                fontSize = 12.sp, color = colors.dim, lineHeight = 17.sp, modifier = Modifier.padding(bottom = 12.dp),
            )

            // Remote providers are configured through the phone BYOK fields below the cards.
            AiProviderCards(ai) {
                // The phone form is passed as the trailing content slot of the shared provider
                // cards, so the cards decide where the BYOK fields appear.
                MobileByokFields(ai)
            }

            // When the assistant is disabled, only the off note is shown. The chat branch then
            // leaves composition, and its remembered expanded flag is discarded, so the chat
            // starts collapsed again when the assistant is re-enabled.
            if (!ai.enabled) {
                Txt(
                    stringResource(Res.string.settings_ai_off_note),
                    fontSize = 12.sp, color = colors.dim, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 14.dp),
                )
            } else {
                MobileAiDivider()

                // Touch quick-chat sandbox.
                var expanded by remember { mutableStateOf(false) }

                AiQuickChatHeader(
                    title = stringResource(Res.string.settings_ai_quick_chat),
                    subtitle = stringResource(Res.string.settings_ai_quick_chat_desc),
                    expanded = expanded,
                    onToggle = { expanded = !expanded },
                )

                // The bubbles, the input and its remembered text exist only while the section is
                // expanded. Collapsing it drops any unsent text.
                if (expanded) {
                    Spacer(Modifier.height(8.dp))
                    // Completed turns are drawn in list order before the in-progress draft, so the
                    // draft always appears as the last bubble.
                    for (turn in ai.turns) {
                        AiChatBubble(
                            role = turn.role,
                            text = turn.text,
                        )
                    }
                    // A non-null but empty draft is drawn as an ellipsis. For example, streaming
                    // equal to "" shows "…" until the first text arrives.
                    ai.streaming?.let { draft ->
                        AiChatBubble(role = AiRole.ASSISTANT, text = draft.ifEmpty { "…" })
                    }
                    // The error is rendered after the draft, so it sits at the bottom of the
                    // conversation.
                    ai.error?.let { AiChatError(it) }

                    var input by remember { mutableStateOf("") }
                    // One submit lambda serves both the keyboard Send action and the Ask chip. It
                    // sends only when the input has non-whitespace text and no request is running.
                    // For example, "  " is ignored, and "hi" is passed to ask and the field is
                    // cleared.
                    val submit: () -> Unit = {
                        if (!input.isBlank() && !ai.busy) {
                            ai.ask(input)
                            input = ""
                        }
                    }
                    // The placeholder is picked in order. A ready assistant gets the ready text.
                    // Otherwise the DEVICE provider gets the needs-model text, and every other
                    // provider gets the needs-key text.
                    val promptHint = when {
                        ai.ready -> stringResource(Res.string.settings_ai_prompt_placeholder_ready)
                        ai.settings.provider == AiProviderKind.DEVICE -> stringResource(Res.string.settings_ai_prompt_placeholder_needs_model)
                        else -> stringResource(Res.string.settings_ai_prompt_placeholder_needs_key)
                    }
                    MobileFormInput(value = input, onValueChange = { input = it }, placeholder = promptHint, imeAction = ImeAction.Send, onSubmit = submit)

                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // The label switches to the sending text while busy. The chip is cyan only
                        // when the assistant is ready and idle, and faint otherwise. Its click
                        // always goes to submit, which applies its own blank and busy guard.
                        ChipButton(
                            label = if (ai.busy) stringResource(Res.string.settings_ai_sending) else stringResource(Res.string.settings_ai_ask),
                            color = if (ai.ready && !ai.busy) colors.cyan else colors.faint,
                            onClick = submit,
                        )
                        // Clear appears only when there is at least one completed turn; a
                        // streaming draft alone does not show it.
                        if (ai.turns.isNotEmpty()) {
                            ChipButton(label = stringResource(Res.string.settings_clear), color = colors.dim, onClick = ai::clearConversation)
                        }
                    }
                }
            }

            // The tall bottom spacer lets the last controls scroll clear of the screen edge.
            Spacer(Modifier.height(96.dp))
        }
    }
}

/**
 * The phone BYOK configuration body: Base URL / API key / model rows with mobile [MobileFormInput]s,
 * driven by the shared [rememberByokModelState] for save, refresh and the model picker.
 */
@Composable
private fun MobileByokFields(ai: AiAssistantController) {
    val colors = Garrinor.colors
    // This state holds the unsaved endpoint, key and model text, the menu flag, the fetched
    // models, favourites, refresh progress, failure and hint. It is shared with the other BYOK
    // form that uses the same helper.
    val model = rememberByokModelState(ai)
    Column(modifier = Modifier.padding(top = 10.dp)) {
        MobileFormField(label = stringResource(Res.string.settings_ai_field_endpoint)) {
            // The URI keyboard and the Next action move the user from the endpoint field to the
            // key field.
            MobileFormInput(
                value = model.baseUrl,
                onValueChange = model::onEndpointChange,
                placeholder = stringResource(Res.string.settings_ai_placeholder_endpoint),
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Next,
            )
        }
        // Advisory hint for a plaintext endpoint; secure endpoints render nothing here.
        if (isInsecureAiEndpoint(model.baseUrl)) {
            Txt(
                stringResource(Res.string.sync_insecure_url_warning),
                fontSize = 11.sp,
                lineHeight = 15.sp,
                color = colors.sunset,
                modifier = Modifier.padding(top = 6.dp).testTag("form.ai.insecureEndpoint"),
            )
        }
        Spacer(Modifier.height(12.dp))
        MobileFormField(label = stringResource(Res.string.settings_ai_field_api_key)) {
            // The key is masked on screen, but its text is still passed to save in plain form.
            MobileFormInput(
                value = model.key,
                onValueChange = model::onKeyChange,
                placeholder = stringResource(Res.string.settings_ai_placeholder_api_key),
                masked = true,
                imeAction = ImeAction.Next,
            )
        }
        Spacer(Modifier.height(12.dp))
        MobileFormField(label = stringResource(Res.string.settings_ai_field_model)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight(1f) gives the model input all the width left over beside the fixed-size
                // chevron.
                Box(Modifier.weight(1f)) {
                    MobileFormInput(
                        value = model.model,
                        onValueChange = model::onModelChange,
                        placeholder = stringResource(Res.string.settings_ai_placeholder_model),
                        imeAction = ImeAction.Done,
                    )
                }
                // The chevron toggles the fetched-model dropdown.
                ComboArrow(
                    contentDescription = stringResource(Res.string.settings_ai_show_models),
                    onClick = { model.modelMenuOpen = !model.modelMenuOpen },
                    iconSize = 11.dp,
                    horizontalPadding = 12.dp,
                    verticalPadding = 13.dp,
                )
            }
        }
        // The fetched-model dropdown with favourites and a search field.
        if (model.modelMenuOpen) {
            Spacer(Modifier.height(8.dp))
            // The current model field text is passed as the query, so typing in the field and the
            // picker share one value. Selecting a model goes back through onSelectModel.
            ModelPickerMenu(
                modifier = Modifier.fillMaxWidth(),
                models = model.models,
                query = model.model,
                favorites = model.favorites,
                onToggleFavorite = model::toggleFavorite,
                onSelect = model::onSelectModel,
                emptyText = stringResource(Res.string.settings_ai_models_empty),
                searchPlaceholder = stringResource(Res.string.settings_ai_search_models),
                maxHeight = 260.dp,
            )
            Spacer(Modifier.height(8.dp))
        }
        // A model-refresh failure is shown inline under the model row whether or not the dropdown
        // is open.
        model.refreshFailure?.let { AiChatError(it, inline = true) }

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Save is always enabled. It writes key, model and base URL to the controller first
            // and only then marks the local state as saved.
            ChipButton(
                label = stringResource(Res.string.settings_save),
                color = colors.cyan,
                onClick = { ai.save(model.key, model.model, model.baseUrl); model.markSaved() },
            )
            // Refresh is disabled while a refresh is running and when the base URL is blank. For
            // example, a base URL of "  " keeps it off, which prevents overlapping refresh
            // requests.
            ChipButton(
                label = if (model.refreshing) stringResource(Res.string.settings_ai_refreshing)
                    else stringResource(Res.string.settings_ai_refresh_models),
                color = colors.cyan,
                onClick = model::refresh,
                enabled = model.baseUrl.isNotBlank() && !model.refreshing,
            )
            // A transient hint from byokHintMessage, or the persistent status when there is none;
            // the hint is a polite live region so it is announced.
            val hint = model.hint
            // A hint takes priority over the saved or not-configured status. Flash hints are moss
            // and others are amber.
            if (hint != null) {
                Txt(
                    text = byokHintMessage(hint),
                    fontSize = 11.5.sp,
                    color = if (hint.flash) colors.moss else colors.amber,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            } else {
                // Without a hint, the status reflects the controller's configured check, not the
                // unsaved text in the fields. Moss means configured and faint means not
                // configured.
                Txt(
                    text = if (ai.isConfigured()) stringResource(Res.string.settings_ai_key_saved) else stringResource(Res.string.settings_ai_not_configured),
                    fontSize = 11.5.sp,
                    color = if (ai.isConfigured()) colors.moss else colors.faint,
                )
            }
        }
    }
}

/**
 * Separates the provider section from the quick chat with 18dp above the rule and 14dp below it.
 */
@Composable
private fun MobileAiDivider() {
    Spacer(Modifier.height(18.dp))
    HLine()
    Spacer(Modifier.height(14.dp))
}
