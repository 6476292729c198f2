package app.garrinor.ui.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.garrinor.shared.host.Host
import app.garrinor.ui.design.ModalTextField

// Top-level declarations of NewConnectionModal.kt: the field and section blocks of the
// new-connection form, the picker blocks, and the handlers for tag entry and focus.
// Members used here but declared elsewhere in this file:
//   private fun setTagFocused(tagFocused: MutableState<Boolean>, focused: Boolean)
//   private fun setTagDraft(tagDraft: MutableState<String>, text: String)
//   private fun setUsername(form: NewConnectionFormState, value: String)
@Composable
private fun UsernameField(form: NewConnectionFormState) {
    ModalTextField(
        value = form.username,
        onValueChange = { setUsername(form, it) },
        placeholder = "Administrator",
        leadingIcon = "person",
    )
}

@Composable
private fun DomainField(form: NewConnectionFormState) {
    ModalTextField(
        value = form.domain,
        onValueChange = { form.domain = it },
        placeholder = "CORP",
        leadingIcon = "domain",
    )
}

@Composable
private fun AuthBlock(form: NewConnectionFormState) {
    // isEditing is always false here, whether or not a host is being edited.
    AuthPicker(form, isEditing = false)
}

@Composable
private fun AudioBlock(form: NewConnectionFormState) {
    RdpAudioSection(form)
}

@Composable
private fun ClipboardBlock(form: NewConnectionFormState) {
    RdpClipboardSection(form)
}

@Composable
private fun QualityBlock(form: NewConnectionFormState) {
    RdpQualitySection(form)
}

@Composable
private fun DisplayBlock(form: NewConnectionFormState) {
    RdpDisplaySection(form)
}

@Composable
private fun GroupBlock(
    form: NewConnectionFormState,
    allHosts: List<Host>,
) {
    GroupPicker(form, allHosts)
}

@Composable
private fun JumpHostBlock(
    form: NewConnectionFormState,
    allHosts: List<Host>,
    editHost: Host?,
) {
    // Without a host being edited there is no own id to pass, so null goes to the picker.
    JumpHostPicker(
        form = form,
        hosts = allHosts,
        selfHostId = editHost?.id,
    )
}

@Composable
private fun KeepAliveBlock(form: NewConnectionFormState) {
    KeepAlivePicker(form)
}

/**
 * Tag input handler: text containing a comma is committed as a tag and the draft is cleared;
 * otherwise the text is kept as the draft.
 */
private fun onTagDraftChange(
    form: NewConnectionFormState,
    tagDraft: MutableState<String>,
    raw: String,
) {
    // Any comma anywhere commits, so a pasted "a,b" reaches addTag as one call with the whole
    // text.
    if (raw.contains(',')) {
        // The raw text is passed whole, comma included; nothing is split or trimmed here.
        form.addTag(raw)
        // Clearing after the commit keeps the committed text from staying in the field.
        setTagDraft(tagDraft, "")
        return
    }
    // Text without a comma, empty included, is kept unchanged as the draft.
    setTagDraft(tagDraft, raw)
}

private fun onTagFocusChange(
    tagFocused: MutableState<Boolean>,
    focused: Boolean,
) {
    setTagFocused(tagFocused, focused)
}
