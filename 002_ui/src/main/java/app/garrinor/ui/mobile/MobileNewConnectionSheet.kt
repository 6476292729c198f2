package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.SshTarget
import app.garrinor.shared.ssh.hasAiPolicy
import app.garrinor.shared.ssh.isRdp
import app.garrinor.shared.ssh.isVnc
import app.garrinor.shared.ssh.usesSshAuth
import app.garrinor.shared.text.capNotes
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.app.LocalAi
import app.garrinor.ui.app.LocalCredentials
import app.garrinor.ui.app.LocalFeatures
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalTestTransport
import app.garrinor.ui.connection.ContainerBrowseController
import app.garrinor.ui.connection.ContainerBrowseProblem
import app.garrinor.ui.connection.JumpChainResolution
import app.garrinor.ui.connection.resolveJumpChain
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_duplicate_name
import app.garrinor.ui.generated.resources.conn_field_ai_policy_short
import app.garrinor.ui.generated.resources.conn_field_authentication
import app.garrinor.ui.generated.resources.conn_field_baud
import app.garrinor.ui.generated.resources.conn_field_device
import app.garrinor.ui.generated.resources.conn_field_domain
import app.garrinor.ui.generated.resources.conn_field_host_address
import app.garrinor.ui.generated.resources.conn_field_jump_host
import app.garrinor.ui.generated.resources.conn_field_keep_alive
import app.garrinor.ui.generated.resources.conn_field_name
import app.garrinor.ui.generated.resources.conn_field_notes
import app.garrinor.ui.generated.resources.conn_field_port
import app.garrinor.ui.generated.resources.conn_field_tags
import app.garrinor.ui.generated.resources.conn_field_username
import app.garrinor.ui.generated.resources.conn_notes_placeholder
import app.garrinor.ui.generated.resources.conn_save_changes
import app.garrinor.ui.generated.resources.conn_save_connection
import app.garrinor.ui.generated.resources.conn_subtitle_mobile
import app.garrinor.ui.generated.resources.conn_title_edit
import app.garrinor.ui.generated.resources.conn_title_edit_desktop
import app.garrinor.ui.generated.resources.conn_title_new
import app.garrinor.ui.generated.resources.conn_title_new_desktop
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.generated.resources.shtail_group_label
import app.garrinor.ui.host.HostSection
import app.garrinor.ui.host.NewConnectionFormState
import app.garrinor.ui.host.AuthPicker
import app.garrinor.ui.host.ConnectionTypeSelector
import app.garrinor.ui.host.ContainerSection
import app.garrinor.ui.host.GroupPicker
import app.garrinor.ui.host.JumpHostPicker
import app.garrinor.ui.host.KeepAlivePicker
import app.garrinor.ui.host.PolicySection
import app.garrinor.ui.host.SerialDeviceField
import app.garrinor.ui.host.TagField
import app.garrinor.ui.host.connectionTypesIn
import app.garrinor.ui.host.formSshAuth
import app.garrinor.ui.secure.SecureScreen
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * Bottom sheet for adding, editing or duplicating a host.
 */
@Composable
internal fun MobileNewConnectionSheet(state: MobileDesignState) {
    // Secrets (passwords, keys, passphrases) are typed here, so the
    // screen is marked secure.
    SecureScreen()
    // Optional host store: without one, Save just closes the sheet.
    val hosts = LocalHosts.current
    val credentials = LocalCredentials.current
    val editing = state.editingHost
    val duplicating = state.duplicatingHost
    // Resolved here rather than inside remember, because stringResource is composable and
    // remember's block is not. It is null when not duplicating, so orEmpty below only covers the
    // type.
    val copyName = duplicating?.let { stringResource(Res.string.conn_duplicate_name, it.label) }
    // A fresh form per edit/duplicate (or per create-section), remembered
    // together with its editing-host identity so it resets when either
    // changes. Create starts from the section the user opened the editor
    // on; duplicate copies the source host under a derived name.
    val creationSection = state.sheetSection
    // Editing wins over duplicating, and duplicating wins over the section preset. Changing any
    // key throws away every unsaved field.
    val form = remember(editing, duplicating, creationSection) {
        if (editing != null) NewConnectionFormState.fromHost(editing)
        else duplicating?.let { NewConnectionFormState.duplicateOf(it, copyName.orEmpty()) }
            ?: NewConnectionFormState.forSection(creationSection)
    }
    // Save is gated on the form being saveable when there is a host store.
    val canSave = hosts == null || form.canSave
    // Guards against a double-tap saving twice; reset when the edited or
    // duplicated host changes.
    var saving by remember(editing, duplicating) { mutableStateOf(false) }
    // Draft for the inline add-tag textbox. Save flushes this so a
    // typed-but-uncommitted tag isn't silently dropped.
    val newTagDraft = remember(editing, duplicating) { mutableStateOf("") }
    // Container namespace/runtime probe, created outside the section
    // branches and shared by them, so its disposal is tied to the sheet.
    val connectionTransport = LocalTestTransport.current
    val connectionScope = rememberCoroutineScope()
    // A controller exists only when a test transport is provided. Otherwise every browse call
    // below goes through ?. and does nothing.
    val containerBrowser = remember(connectionTransport, connectionScope) {
        if (connectionTransport != null) ContainerBrowseController(connectionTransport, connectionScope) else null
    }
    // Keyed on the controller, so a replaced controller is disposed as well as the last one when
    // the sheet leaves composition.
    DisposableEffect(containerBrowser) {
        onDispose { containerBrowser?.close() }
    }
    // Discard the now-stale browse result when anything a probe
    // round-trip depends on changes.
    LaunchedEffect(
        form.address, form.username, form.port,
        form.authMode, form.existingCredentialId, form.password,
        form.privateKeyPem, form.passphrase,
        form.jumpHostId, form.containerRuntime, form.containerNamespace,
    ) { containerBrowser?.reset() }

    // Taps are ignored once a save has started. The flag is keyed only on the edited or duplicated
    // host, so it stays set until that host changes.
    val save = {
        if (!saving) {
            // With no host store, Save only closes the sheet, even when the form would fail
            // canSave.
            if (hosts == null) {
                state.closeSheet()
            } else if (form.canSave) {
                // Set before any store write, so a second tap during this call can't save again.
                saving = true
                // A tag typed but never punctuated with a comma must still be
                // saved.
                val pending = newTagDraft.value
                // This must run before toDraft, or the pending tag would be missing from the saved
                // host.
                if (pending.isNotBlank()) { form.addTag(pending); newTagDraft.value = "" }
                // Reuse-vs-create of the credential happens here, on Save.
                val resolvedCredentialId = form.resolveCredentialId { draft -> credentials?.save(draft) }
                // editing?.id is null for both create and duplicate, so both store a new host;
                // only an edit passes an existing id.
                hosts.save(form.toDraft(editing?.id, resolvedCredentialId))
                // Drop secret drafts once they are persisted so typed material
                // doesn't linger in the form.
                form.password = ""
                form.privateKeyPem = ""
                form.passphrase = ""
                state.closeSheet()
            }
        }
    }

    // The sheet is capped at 92% of the available height; the form scrolls inside it.
    MobileBottomSheet(
        onDismiss = { state.closeSheet() },
        modifier = Modifier
            .fillMaxHeight(0.92f)
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, end = 22.dp, bottom = 30.dp),
    ) {
        // Header: title + close.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The remote-desktop section uses the remote-desktop title.
            val desktop = creationSection == HostSection.RemoteDesktops
            // The title follows the section the sheet was opened from, not the chosen connection
            // type, so an edit opened from the remote-desktop section always uses the desktop
            // title.
            Txt(
                stringResource(
                    if (editing != null && desktop) Res.string.conn_title_edit_desktop
                    else if (editing != null) Res.string.conn_title_edit
                    else if (desktop) Res.string.conn_title_new_desktop
                    else Res.string.conn_title_new
                ),
                color = Garrinor.colors.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // Remembered so the same interaction source survives recomposition. A null indication
            // turns off the press ripple.
            val closeSrc = remember { MutableInteractionSource() }
            Sym("close", 24.sp, Garrinor.colors.dim, Modifier.clickable(interactionSource = closeSrc, indication = null, onClick = state::closeSheet), stringResource(Res.string.shell_tip_close))
        }
        Txt(
            stringResource(Res.string.conn_subtitle_mobile),
            color = Garrinor.colors.dim,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 18.dp),
        )

        // Every field below writes straight into `form`.
        MobileFormField(stringResource(Res.string.conn_field_name)) {
            // The placeholder follows the section, not the chosen type.
            MobileFormInput(form.name, { form.name = it }, if (creationSection == HostSection.RemoteDesktops) "lab-desktop" else "prod-web-01")
        }
        Spacer(Modifier.height(14.dp))
        // The protocol picker only shows when the section allows more than
        // one connection type.
        val protocolPresets = remember(creationSection) { connectionTypesIn(creationSection) }
        // With one or zero presets for the section, the protocol picker is hidden and the type
        // stays as the form set it.
        ConnectionTypeSelector(form.connectionType, { form.connectionType = it }, protocolPresets)
        Spacer(Modifier.height(14.dp))
        // This one flag drives the device label, the device placeholder and the baud field below.
        val serial = form.connectionType == ConnectionType.SERIAL
        // Serial hosts take a local device path and a baud rate instead of
        // network fields.
        MobileFormField(if (serial) stringResource(Res.string.conn_field_device) else stringResource(Res.string.conn_field_host_address)) {
            // A serial device is picked from the ports found here, or typed.
            if (serial) SerialDeviceField(form) else MobileFormInput(form.address, { form.address = it }, "192.168.1.45")
        }
        Spacer(Modifier.height(14.dp))
        // SSH-auth types show user, port, auth and jump host; RDP adds a
        // domain; VNC only port and auth; the rest only a port (or baud).
        if (form.connectionType.usesSshAuth) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                MobileFormField(stringResource(Res.string.conn_field_username), Modifier.weight(1f)) { MobileFormInput(form.username, { form.username = it }, "root") }
                MobileFormField(stringResource(Res.string.conn_field_port), Modifier.width(84.dp)) { MobileFormInput(form.port, { form.port = it }, "22", keyboardType = KeyboardType.Number) }
            }
            Spacer(Modifier.height(14.dp))
            MobileFormField(stringResource(Res.string.conn_field_authentication)) { AuthPicker(form, isEditing = editing != null) }
            Spacer(Modifier.height(14.dp))
            // JUMP HOST picker, the editing host itself excluded so one can't
            // jump through itself.
            MobileFormField(stringResource(Res.string.conn_field_jump_host)) {
                // On create and duplicate, excludeHostId is null, so no host is excluded.
                JumpHostPicker(form, hosts?.hosts.orEmpty(), editing?.id)
            }
            Spacer(Modifier.height(14.dp))
            // Keep-alive only applies to SSH sessions.
            if (form.connectionType == ConnectionType.SSH) {
                MobileFormField(stringResource(Res.string.conn_field_keep_alive)) { KeepAlivePicker(form) }
                Spacer(Modifier.height(14.dp))
            }
        } else if (isRdp(form.connectionType)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                MobileFormField(stringResource(Res.string.conn_field_username), Modifier.weight(1f)) { MobileFormInput(form.username, { form.username = it }, "Administrator") }
                MobileFormField(stringResource(Res.string.conn_field_port), Modifier.width(84.dp)) { MobileFormInput(form.port, { form.port = it }, "3389", keyboardType = KeyboardType.Number) }
            }
            Spacer(Modifier.height(14.dp))
            MobileFormField(stringResource(Res.string.conn_field_domain)) { MobileFormInput(form.domain, { form.domain = it }, "CORP") }
            Spacer(Modifier.height(14.dp))
            // RDP authentication hides the SSH key option.
            MobileFormField(stringResource(Res.string.conn_field_authentication)) { AuthPicker(form, isEditing = editing != null) }
            Spacer(Modifier.height(14.dp))
        } else if (isVnc(form.connectionType)) {
            MobileFormField(stringResource(Res.string.conn_field_port), Modifier.width(120.dp)) {
                MobileFormInput(form.port, { form.port = it }, "5900", keyboardType = KeyboardType.Number)
            }
            Spacer(Modifier.height(14.dp))
            // VNC also hides the SSH key option.
            MobileFormField(stringResource(Res.string.conn_field_authentication)) { AuthPicker(form, isEditing = editing != null) }
            Spacer(Modifier.height(14.dp))
        } else {
            // Plain TCP/serial targets only need a port (or baud).
            MobileFormField(if (serial) stringResource(Res.string.conn_field_baud) else stringResource(Res.string.conn_field_port), Modifier.width(120.dp)) {
                // For serial hosts the port field holds the baud rate; both are stored in
                // form.port.
                MobileFormInput(form.port, { form.port = it }, if (serial) "9600" else "23", keyboardType = KeyboardType.Number)
            }
            Spacer(Modifier.height(14.dp))
        }

        // CONTAINER section, shown only for containers. GROUP is shown for
        // every type below.
        if (form.connectionType == ConnectionType.CONTAINER) {
            // Browsing resolves the jump chain and opens SSH through the
            // shared browse controller.
            val browse: () -> Unit = {
                val auth = formSshAuth(form, credentials)
                val chain = resolveJumpChain(
                    form.jumpHostId,
                    excludeHostId = editing?.id,
                    findHost = { id -> hosts?.hosts?.find { it.id == id } },
                    findCredential = { id -> credentials?.find(id) },
                )
                if (auth == null || form.address.isBlank() || form.username.isBlank() || form.portOrNull == null) {
                    // Checked before the chain result, so an incomplete form reports
                    // IncompleteForm even when the jump chain is also unavailable.
                    containerBrowser?.fail(ContainerBrowseProblem.IncompleteForm)
                } else if (chain is JumpChainResolution.Unavailable) {
                    containerBrowser?.fail(ContainerBrowseProblem.ConnectionFailed)
                } else {
                    // The cast relies on the chain being Resolved whenever it isn't Unavailable.
                    // portOrNull was checked non-null above, so the 22 fallback only satisfies the
                    // type. Address and user are trimmed, matching the isBlank checks.
                    containerBrowser?.load(
                        target = SshTarget(address = form.address.trim(), port = form.portOrNull ?: 22, user = form.username.trim(), jump = (chain as JumpChainResolution.Resolved).jump),
                        auth = auth,
                        spec = form.containerSpec(),
                    )
                }
            }
            ContainerSection(form, containerBrowser, browse)
            Spacer(Modifier.height(14.dp))
        }
        MobileFormField(stringResource(Res.string.shtail_group_label)) {
            GroupPicker(form, hosts?.hosts.orEmpty())
        }
        Spacer(Modifier.height(14.dp))

        // TAGS box — committed tags, an inline add box and suggestions
        // drawn from the other hosts.
        MobileFormField(stringResource(Res.string.conn_field_tags)) {
            TagField(form, newTagDraft, hosts?.hosts.orEmpty(), editing, duplicating)
        }
        Spacer(Modifier.height(14.dp))

        // NOTES
        MobileFormField(stringResource(Res.string.conn_field_notes)) {
            // The cap is applied on every keystroke, so the stored notes never exceed what
            // capNotes allows.
            MobileFormInput(form.notes, { form.notes = capNotes(it) }, stringResource(Res.string.conn_notes_placeholder), singleLine = false, minHeightDp = 80)
        }
        // AI POLICY, shown only for types with an AI policy and only when
        // AI is enabled or an AI backend is present.
        if (form.connectionType.hasAiPolicy &&
            (LocalFeatures.current.ai || LocalAi.current != null)
        ) {
            Spacer(Modifier.height(14.dp))
            MobileFormField(stringResource(Res.string.conn_field_ai_policy_short)) { PolicySection(form) }
        }
        Spacer(Modifier.height(22.dp))

        // SAVE CONNECTION
        // Dimmed while the form can't be saved.
        val saveBg = if (canSave) Garrinor.colors.cyan else Garrinor.colors.cyan.copy(alpha = 0.4f)
        // Remembered for the same reason as the close icon's source; this button also has no
        // ripple.
        val saveSrc = remember { MutableInteractionSource() }
        // The button stays clickable while the form can't be saved; save() does the canSave check
        // itself, so a tap on the dimmed button does nothing.
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(saveBg)
                .clickable(interactionSource = saveSrc, indication = null, onClick = save)
                .testTag("form.save")
                .padding(15.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only editing switches the label; a duplicate is saved as a new connection.
            Txt(stringResource(if (editing != null) Res.string.conn_save_changes else Res.string.conn_save_connection), color = Garrinor.colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
