package app.garrinor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.ai.AiAssistantController
import app.garrinor.ui.ai.AiChatError
import app.garrinor.ui.ai.ModelPickerMenu
import app.garrinor.ui.ai.isInsecureAiEndpoint
import app.garrinor.ui.ai.rememberByokModelState
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.ComboArrow
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.settings_ai_models_empty
import app.garrinor.ui.generated.resources.settings_ai_placeholder_api_key
import app.garrinor.ui.generated.resources.settings_ai_placeholder_endpoint
import app.garrinor.ui.generated.resources.settings_ai_placeholder_model
import app.garrinor.ui.generated.resources.settings_ai_refresh_models
import app.garrinor.ui.generated.resources.settings_ai_refreshing
import app.garrinor.ui.generated.resources.settings_ai_search_models
import app.garrinor.ui.generated.resources.settings_ai_show_models
import app.garrinor.ui.generated.resources.settings_save
import app.garrinor.ui.generated.resources.sync_insecure_url_warning
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** The desktop's bring-your-own-key form: endpoint, key and model, with the model list. */
@Composable
fun DesktopByokFields(ai: AiAssistantController) {
    val model = rememberByokModelState(ai)
    val onEndpoint = remember(model) { DesktopByokEndpointChange(model) }
    val onKey = remember(model) { DesktopByokKeyChange(model) }
    val onModel = remember(model) { DesktopByokModelChange(model) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ModalTextField(model.baseUrl, onEndpoint, stringResource(Res.string.settings_ai_placeholder_endpoint), keyboardType = KeyboardType.Uri)
        if (isInsecureAiEndpoint(model.baseUrl)) {
            Txt(stringResource(Res.string.sync_insecure_url_warning), color = Garrinor.colors.sunset, fontSize = 11.sp)
        }
        ModalTextField(model.key, onKey, stringResource(Res.string.settings_ai_placeholder_api_key), keyboardType = KeyboardType.Password)
        Row(verticalAlignment = Alignment.CenterVertically) {
            ModalTextField(model.model, onModel, stringResource(Res.string.settings_ai_placeholder_model), Modifier.weight(1f))
            ComboArrow(
                contentDescription = stringResource(Res.string.settings_ai_show_models),
                onClick = { model.modelMenuOpen = !model.modelMenuOpen },
            )
        }
        if (model.modelMenuOpen) {
            ModelPickerMenu(
                Modifier.fillMaxWidth(),
                model.models,
                model.model,
                model.favorites,
                remember(model) { DesktopByokToggleFavorite(model) },
                remember(model) { DesktopByokSelectModel(model) },
                stringResource(Res.string.settings_ai_models_empty),
                stringResource(Res.string.settings_ai_search_models),
                260.dp,
            )
        }
        model.refreshFailure?.let { AiChatError(it, inline = true) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ChipButton(stringResource(Res.string.settings_save), Garrinor.colors.cyan, {
                ai.save(model.key, model.model, model.baseUrl)
                model.markSaved()
            })
            ChipButton(
                stringResource(if (model.refreshing) Res.string.settings_ai_refreshing else Res.string.settings_ai_refresh_models),
                Garrinor.colors.cyan,
                model::refresh,
                enabled = model.baseUrl.isNotBlank() && !model.refreshing,
            )
        }
    }
}
