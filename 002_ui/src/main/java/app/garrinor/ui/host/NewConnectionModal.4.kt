package app.garrinor.ui.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.garrinor.shared.host.Host
import app.garrinor.shared.text.capNotes
import app.garrinor.ui.ai.POLICY_OPTIONS
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.design.AnchoredDropdown
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_notes_placeholder
import app.garrinor.ui.identity.CredentialManagerController
import org.jetbrains.compose.resources.stringResource

@Composable
private fun TagField(
    form: NewConnectionFormState,
    tagDraft: MutableState<String>,
    allHosts: List<Host>,
    editHost: Host?,
    duplicateOf: Host?,
) {
    // Дропдаун с подсказками показываем только когда поле тэга в фокусе.
    val tagFocused = remember(editHost, duplicateOf) { mutableStateOf(false) }
    val tagFocus = remember { FocusRequester() }
    val tagSugs = remember(allHosts, form.tags, tagDraft.value) {
        tagSuggestions(allHosts, form.tags, tagDraft.value)
    }
    AnchoredDropdown(
        expanded = tagFocused.value && tagSugs.isNotEmpty(),
        onDismiss = { tagFocused.value = false },
        insetPanel = false,
        anchor = { TagFieldContent(tagFocus, form, tagDraft, tagFocused) },
        panelWidth = { anchorWidth -> TagSuggestionList(tagSugs, form, tagDraft, anchorWidth) },
    )
}

// Заметка обрезается capNotes прямо при вводе.
@Composable
private fun NotesField(form: NewConnectionFormState) {
    ModalTextField(
        value = form.notes,
        onValueChange = remember(form) { { form.notes = capNotes(it) } },
        placeholder = stringResource(Res.string.conn_notes_placeholder),
        singleLine = false,
        maxLength = 64,
    )
}

@Composable
private fun PolicySection(form: NewConnectionFormState) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        POLICY_OPTIONS.forEach { option ->
            PolicyRow(
                option = option,
                selected = form.aiPolicy == option.policy,
                onSelect = remember(form, option) { { form.aiPolicy = option.policy } },
            )
        }
    }
}

private fun submitNewConnection(
    hosts: HostManagerController?,
    state: DesktopDesignState,
    form: NewConnectionFormState,
    editHost: Host?,
    submitting: MutableState<Boolean>,
    tagDraft: MutableState<String>,
    credentials: CredentialManagerController?,
) {
    // Returns early while a save is in progress, so a repeated click or Enter cannot save the host
    // twice.
    if (submitting.value) return
    val controller = hosts
    // Without a host controller the modal just closes and nothing is saved, even if the form is
    // invalid.
    if (controller == null) {
        state.closeModal()
        return
    }
    if (!form.canSave) return
    // Недобавленный тэг из строки ввода добавляем перед сохранением.
    if (tagDraft.value.isNotBlank()) {
        // Added before toDraft so the typed tag is part of the saved host.
        form.addTag(tagDraft.value)
        tagDraft.value = ""
    }
    // Set before the credential and host writes so that any re-entrant submit during them hits the
    // guard above.
    submitting.value = true
    // Сначала резолвим credential, потом пишем host — в draft кладём уже финальный `credentialId`.
    val resolvedCredentialId = form.resolveCredentialId { draft -> credentials?.save(draft) }
    // A null editHost gives a null id, which creates a new host; otherwise the existing host's id
    // is reused.
    val saved = controller.save(form.toDraft(id = editHost?.id, credentialId = resolvedCredentialId))
    state.selectHost(saved)
    // После успешного сохранения чистим секреты из формы.
    form.password = ""
    form.privateKeyPem = ""
    form.passphrase = ""
    state.closeModal()
}
