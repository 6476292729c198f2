/*
 * Builds the modal form that creates a host, edits one or saves a copy of one, and turns the
 * finished form into a saved host. NewConnectionModalContent keeps a single
 * NewConnectionFormState, chosen from the edit, duplicate and section inputs, and every field,
 * picker and chip below reads and writes that same object directly. From the ambient test
 * transport it also makes a connection-test controller and a container-browse controller. Edits to
 * login fields reset both controllers, and each is closed when it leaves composition. On save,
 * submitNewConnection adds any tag still being typed, resolves the credential, saves the host
 * draft through the host controller, clears the typed secrets and closes the modal.
 */
package app.garrinor.ui.host

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.container.ContainerRuntime
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshTarget
import app.garrinor.shared.ssh.hasAiPolicy
import app.garrinor.shared.ssh.hasConnectionTest
import app.garrinor.shared.ssh.hasJumpHostPicker
import app.garrinor.shared.ssh.isRdp
import app.garrinor.shared.ssh.isVnc
import app.garrinor.shared.ssh.usesSshAuth
import app.garrinor.shared.text.capNotes
import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vault.SshKeyType
import app.garrinor.ui.ai.AiPolicyOption
import app.garrinor.ui.ai.POLICY_OPTIONS
import app.garrinor.ui.app.LocalAi
import app.garrinor.ui.app.LocalCredentials
import app.garrinor.ui.app.LocalFeatures
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalSshKeyGenerator
import app.garrinor.ui.app.LocalTestTransport
import app.garrinor.ui.connection.ConnectionTestController
import app.garrinor.ui.connection.ConnectionTestProblem
import app.garrinor.ui.connection.ConnectionTestStatus
import app.garrinor.ui.connection.ContainerBrowseController
import app.garrinor.ui.connection.ContainerBrowseProblem
import app.garrinor.ui.connection.ContainerBrowseState
import app.garrinor.ui.connection.JumpChainResolution
import app.garrinor.ui.connection.hostKeyRefusalLine
import app.garrinor.ui.connection.jumpProblemText
import app.garrinor.ui.connection.resolveJumpChain
import app.garrinor.ui.connection.toSshAuth
import app.garrinor.ui.design.AnchoredDropdown
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.DropdownField
import app.garrinor.ui.design.FieldLabel
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.MenuPanel
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.ToggleRow
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.design.modalBody
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ai_action_copy
import app.garrinor.ui.generated.resources.conn_auth_ask
import app.garrinor.ui.generated.resources.conn_auth_existing
import app.garrinor.ui.generated.resources.conn_auth_interactive
import app.garrinor.ui.generated.resources.conn_auth_new_key
import app.garrinor.ui.generated.resources.conn_auth_new_password
import app.garrinor.ui.generated.resources.conn_auth_passphrase
import app.garrinor.ui.generated.resources.conn_auth_password_new
import app.garrinor.ui.generated.resources.conn_auth_pick_credential
import app.garrinor.ui.generated.resources.conn_auth_private_key_placeholder
import app.garrinor.ui.generated.resources.conn_auth_public_key_hint
import app.garrinor.ui.generated.resources.conn_cancel
import app.garrinor.ui.generated.resources.conn_container_browse
import app.garrinor.ui.generated.resources.conn_container_failed
import app.garrinor.ui.generated.resources.conn_container_loading
import app.garrinor.ui.generated.resources.conn_container_name
import app.garrinor.ui.generated.resources.conn_container_namespace
import app.garrinor.ui.generated.resources.conn_container_none
import app.garrinor.ui.generated.resources.conn_container_runtime
import app.garrinor.ui.generated.resources.conn_duplicate_name
import app.garrinor.ui.generated.resources.conn_field_ai_policy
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
import app.garrinor.ui.generated.resources.conn_field_protocol
import app.garrinor.ui.generated.resources.conn_field_tags
import app.garrinor.ui.generated.resources.conn_field_username
import app.garrinor.ui.generated.resources.conn_footer_encrypted
import app.garrinor.ui.generated.resources.conn_jump_none
import app.garrinor.ui.generated.resources.conn_mosh_install_hint
import app.garrinor.ui.generated.resources.conn_mosh_install_toggle
import app.garrinor.ui.generated.resources.conn_mosh_use
import app.garrinor.ui.generated.resources.conn_notes_placeholder
import app.garrinor.ui.generated.resources.conn_password_field
import app.garrinor.ui.generated.resources.conn_save
import app.garrinor.ui.generated.resources.conn_save_changes
import app.garrinor.ui.generated.resources.conn_subtitle_edit
import app.garrinor.ui.generated.resources.conn_subtitle_new
import app.garrinor.ui.generated.resources.conn_subtitle_new_desktop
import app.garrinor.ui.generated.resources.conn_tag_add_placeholder
import app.garrinor.ui.generated.resources.conn_tag_remove
import app.garrinor.ui.generated.resources.conn_telnet_plaintext_warning
import app.garrinor.ui.generated.resources.conn_test
import app.garrinor.ui.generated.resources.conn_test_auth_failed
import app.garrinor.ui.generated.resources.conn_test_failed
import app.garrinor.ui.generated.resources.conn_test_incomplete
import app.garrinor.ui.generated.resources.conn_test_ok
import app.garrinor.ui.generated.resources.conn_test_ok_rtt
import app.garrinor.ui.generated.resources.conn_test_running
import app.garrinor.ui.generated.resources.conn_title_edit
import app.garrinor.ui.generated.resources.conn_title_edit_desktop
import app.garrinor.ui.generated.resources.conn_title_new
import app.garrinor.ui.generated.resources.conn_title_new_desktop
import app.garrinor.ui.generated.resources.conn_type_container
import app.garrinor.ui.generated.resources.conn_type_rdp
import app.garrinor.ui.generated.resources.conn_type_serial
import app.garrinor.ui.generated.resources.conn_type_ssh
import app.garrinor.ui.generated.resources.conn_type_telnet
import app.garrinor.ui.generated.resources.conn_type_vnc
import app.garrinor.ui.generated.resources.conn_unsupported_section
import app.garrinor.ui.generated.resources.conn_vnc_plaintext_warning
import app.garrinor.ui.generated.resources.hosts_no_group
import app.garrinor.ui.generated.resources.hosts_section_connections
import app.garrinor.ui.generated.resources.hosts_section_remote_desktops
import app.garrinor.ui.generated.resources.hosts_section_terminal
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.generated.resources.shtail_group_label
import app.garrinor.ui.generated.resources.vault_generate_key
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.vault.copyTextToClipboard
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The new-connection form of [section] in its modal: creates a host, edits [editHost] or saves a
 * copy of [duplicateOf]. [onClose] closes the modal; [onSaved] gets the host once it is saved.
 * The shell's `NewConnectionModal(state, editHost, duplicateOf)` mounts it.
 */
@Composable
fun NewConnectionModalContent(
    section: HostSection,
    editHost: Host?,
    duplicateOf: Host?,
    onClose: () -> Unit,
    onSaved: (Host) -> Unit,
) {
    // The host controller can be null. The host list is then empty, and the footer's Save button
    // only closes the modal (see submitNewConnection).
    val hostsController = LocalHosts.current
    val allHosts = hostsController?.hosts ?: emptyList()
    val credentialsController = LocalCredentials.current
    // Resolved here in composition because stringResource is composable and cannot be called
    // inside remember's calculation. It is non-null exactly when duplicateOf is non-null.
    val duplicateName = duplicateOf?.let {
        stringResource(Res.string.conn_duplicate_name, it.label)
    }
    // The form is rebuilt only when the edited host, the duplicated host or the section changes.
    // An edit takes precedence over a duplicate, and with neither the section's defaults are used.
    // orEmpty only satisfies the type, because duplicateName is set whenever duplicateOf is.
    val form = remember(
        editHost, duplicateOf, section,
    ) {
        when {
            editHost != null      -> NewConnectionFormState.fromHost(editHost)
            duplicateOf != null   -> NewConnectionFormState.duplicateOf(
                duplicateOf, duplicateName.orEmpty(),
            )
            else                  -> NewConnectionFormState.forSection(section)
        }
    }
    // Both values are remembered per edited or duplicated host, so opening the modal for another
    // host starts with Save enabled and an empty tag draft.
    val submitting = remember(editHost, duplicateOf) { mutableStateOf(false) }
    // The footer saves a tag still being typed, so the draft lives here rather than in the field.
    val tagDraft = remember(editHost, duplicateOf) { mutableStateOf("") }

    // Without a transport, neither the connection test nor the container browser is created, and
    // the form still works for saving.
    val transport = LocalTestTransport.current
    val testScope = rememberCoroutineScope()
    // showsTest is a key of the remember below. Switching to a type without a test replaces the
    // controller with null, and the DisposableEffect then closes the old one.
    val showsTest = form.connectionType.hasConnectionTest
    // One controller per transport, scope and test availability. It runs its work in this
    // composition's coroutine scope.
    val testerController = remember(transport, testScope, showsTest) {
        if (showsTest && transport != null) {
            ConnectionTestController(transport, testScope)
        } else {
            null
        }
    }

    // Keyed on the controller instance, so a new controller first disposes the old effect, which
    // closes the previous controller. With no controller an empty onDispose is still returned,
    // because the effect block must yield a result.
    DisposableEffect(testerController) {
        testerController?.let { testerDisposeEffect(it, this) } ?: onDispose { }
    }

    // The browser does not depend on the picked type, so it lives as long as the transport and
    // scope. Only ContainerSection shows its state.
    val containerBrowser = remember(transport, testScope) {
        if (transport != null) ContainerBrowseController(transport, testScope) else null
    }
    // Closes the browser when it is replaced or the modal leaves composition, in the same way as
    // the tester above.
    DisposableEffect(containerBrowser) {
        containerBrowser?.let { browserDisposeEffect(it, this) } ?: onDispose { }
    }

    // Whether the picked login mode has something to log in with. A password must be non-empty,
    // and a key must have non-blank text. A saved credential counts only if its id is still in the
    // credential list, so a null id, a removed credential or a missing controller gives false. ASK
    // has nothing to send, and INTERACTIVE needs nothing typed in the form.
    val hasSecretForTest = when (form.authMode) {
        AuthMode.NEW_PASSWORD -> form.password.isNotEmpty()
        AuthMode.NEW_KEY      -> form.privateKeyPem.isNotBlank()
        AuthMode.EXISTING     -> credentialsController?.credentials
            ?.any { it.id == form.existingCredentialId } ?: false
        AuthMode.ASK          -> false
        AuthMode.INTERACTIVE  -> true
    }
    // Gates the test button's colours and the first branch of onTest. Example: the address and
    // user are filled in, the port field gives a port, but the mode is ASK, so canTest is false.
    val canTest = testerController != null &&
        hasSecretForTest &&
        form.address.isNotBlank() &&
        form.username.isNotBlank() &&
        form.portOrNull != null

    // Any change to the target, the user, the secret or the jump host resets both controllers. A
    // status or container list therefore never stays next to values it was not produced from.
    LaunchedEffect(
        form.address, form.username, form.port,
        form.authMode, form.existingCredentialId,
        form.password, form.privateKeyPem, form.passphrase,
        form.jumpHostId,
    ) {
        testerController?.reset()
        containerBrowser?.reset()
    }

    // A new runtime or namespace pick invalidates the last container listing.
    LaunchedEffect(form.containerRuntime, form.containerNamespace) {
        // Only the browser is reset here, because the container runtime and namespace do not take
        // part in the connection test.
        containerBrowser?.reset()
    }

    // Remembered so that resolveJumpChain gets the same lambda until the host list changes.
    // findHost returns the first host whose id matches, or null.
    val hostLookup = remember(allHosts) {
        { id: String -> findHost(allHosts, id) }
    }
    // Rebuilt only when the credential controller changes. With no controller, every lookup gives
    // null.
    val credentialLookup = remember(credentialsController) {
        { id: String -> findCredential(credentialsController, id) }
    }
    // Recomputed on every recomposition from the current jump host pick. excludeHostId is null for
    // a new or duplicated host.
    val testJumpChain = resolveJumpChain(
        form.jumpHostId,
        excludeHostId = editHost?.id,
        findHost = hostLookup,
        findCredential = credentialLookup,
    )
    // The target the test and the container browser log in to, through the picked jump chain.
    val formTarget = { jump: JumpChainResolution.Resolved ->
        SshTarget(form.address.trim(), form.portOrNull ?: 22, form.username.trim(), jump.jump, form.keepAliveSeconds)
    }
    // Checks run in order. An incomplete form or a null login fails first, then a jump chain that
    // is unavailable, and only then does the test run. Example: in ASK mode, formSshAuth gives
    // null and canTest is false, so pressing the button reports IncompleteForm rather than trying
    // to connect. canTest already requires a parsed port, so formTarget's fallback to 22 is not
    // reached from here.
    val onTest: () -> Unit = {
        val auth = formSshAuth(form, credentialsController)
        when {
            !canTest || auth == null -> testerController?.fail(ConnectionTestProblem.IncompleteForm)
            testJumpChain is JumpChainResolution.Unavailable ->
                testerController?.fail(ConnectionTestProblem.Jump(testJumpChain.problem))
            else -> testerController?.test(formTarget(testJumpChain as JumpChainResolution.Resolved), auth)
        }
    }
    // Unlike onTest, browsing does not need the tester or hasSecretForTest. It checks the login,
    // address, user and port itself. A jump chain that cannot be resolved is reported as
    // ConnectionFailed, which ContainerSection shows with the generic failure text.
    val onBrowse: () -> Unit = {
        // An incomplete form is reported before an unavailable jump chain.
        val auth = formSshAuth(form, credentialsController)
        when {
            // Example: INTERACTIVE mode with a blank username gives a login but fails here, so the
            // browser shows the incomplete-form text.
            auth == null || form.address.isBlank() || form.username.isBlank() || form.portOrNull == null ->
                containerBrowser?.fail(ContainerBrowseProblem.IncompleteForm)
            testJumpChain is JumpChainResolution.Unavailable ->
                containerBrowser?.fail(ContainerBrowseProblem.ConnectionFailed)
            else -> containerBrowser?.load(formTarget(testJumpChain as JumpChainResolution.Resolved), auth, form.containerSpec())
        }
    }

    // Dismissing the scrim closes the modal without saving. The box fixes the card at 560dp wide,
    // with a 40dp margin above and below.
    ModalScrim(onDismiss = onClose) {
        Box(
            modifier = Modifier
                .padding(vertical = 40.dp)
                .width(560.dp),
        ) {
            ModalCard {
                // The section decides between the host titles and the desktop titles, and editHost
                // decides between the new and edit wording.
                ModalHeader(mode = section, editHost = editHost, onClose = onClose)

                ModalDivider()

                // Only this body sits between the two dividers. The header and footer stay outside
                // it, and the blocks inside are spaced 16dp apart.
                Column(
                    modifier = modalBody()
                        .padding(horizontal = 22.dp, vertical = 20.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // A null type means the section offers no supported type, and then only the
                    // banner is drawn.
                    val type = form.connectionType
                    // No supported connection type for this section: show a
                    // banner instead of the form.
                    if (type == null) {
                        UnsupportedProtocolBanner(modalSection = section)
                    } else {
                        // Connection type selector, limited to the types
                        // available for the current section.
                        protocolSection(form, connectionTypesIn(section))
                        // Draws nothing for types other than Telnet and VNC, so it can be called
                        // for every type.
                        PlaintextWarning(type)

                        // Name, address or device, port or baud, and the user fields. Their layout
                        // depends on the type.
                        GeneralSection(form, type)

                        // «AUTHENTICATION» section: SSH logins, and the passwords of VNC and RDP.
                        if (type.usesSshAuth || type.isRdp || type.isVnc) {
                            // Inside, AuthPicker limits VNC and RDP to password-based modes and
                            // moves a mode they cannot use back to their first one.
                            FormBlock(Res.string.conn_field_authentication) {
                                // A host being edited asks for a new secret, not a first one.
                                AuthPicker(form, isEditing = editHost != null)
                            }
                        }

                        // Jump hosts, only for connection types that support them.
                        if (type.hasJumpHostPicker) {
                            // The edited host's id is passed down, so a host is never offered as
                            // its own jump host.
                            FormBlock(Res.string.conn_field_jump_host) { JumpHostBlock(form, allHosts, editHost) }
                        }

                        // Keep-alive and mosh apply to SSH only. The mosh callbacks write straight
                        // into the form, so the values are saved with it.
                        if (type == ConnectionType.SSH) {
                            FormBlock(Res.string.conn_field_keep_alive) { KeepAliveBlock(form) }
                            ShellSessionSection(
                                moshEnabled     = form.useMosh,
                                onMoshChange    = { v -> form.useMosh = v },
                                moshInstallHint = form.moshInstallHint,
                                onHintChange    = { v -> form.moshInstallHint = v },
                            )
                        }

                        if (type == ConnectionType.CONTAINER) {
                            // The browser may be null when there is no transport. ContainerSection
                            // then hides its Browse button and status line.
                            ContainerSection(form, containerBrowser, onBrowse)
                        }

                        // RDP and VNC share these blocks. The flag tells them which of the two
                        // they are drawing for.
                        if (type.isRdp || type.isVnc) RemoteDesktopBlocks(form, type.isRdp)

                        // Group, tags and notes are shown for every supported type. The tag draft
                        // is passed in from here so the footer can add a tag that is still being
                        // typed.
                        FormBlock(Res.string.shtail_group_label) { GroupBlock(form, allHosts) }
                        FormBlock(Res.string.conn_field_tags) { TagField(form, tagDraft, allHosts, editHost, duplicateOf) }
                        FormBlock(Res.string.conn_field_notes) { NotesField(form) }

                        // The AI policy is offered for terminal types when the assistant is on.
                        if (type.hasAiPolicy && (LocalFeatures.current.ai || LocalAi.current != null)) {
                            // The AI policy appears when the AI feature flag is on or an assistant
                            // is provided. Either one is enough.
                            FormBlock(Res.string.conn_field_ai_policy) { PolicySection(form) }
                        }

                        // Sync hint row.
                        SyncHintRow()
                    }
                }

                // Separates the body from the footer, as the first divider separates it from the
                // header.
                ModalDivider()

                // The footer receives the test row as a nullable composable. The same tagDraft and
                // submitting states used above are handed to it for saving.
                ModalFooter(
                    // Connection test, for connection types that support it; in the footer, so its
                    // outcome stays in view however far the form is scrolled.
                    test = if (showsTest) {
                        { TestConnectionRow(controller = testerController, canTest = canTest, onTest = onTest) }
                    } else {
                        // No test row for this type. The weighted left area of the footer stays
                        // empty, so the buttons keep to the right.
                        null
                    },
                    form = form,
                    editHost = editHost,
                    hostsController = hostsController,
                    credentialsController = credentialsController,
                    submitting = submitting,
                    tagDraft = tagDraft,
                    onClose = onClose,
                    onSaved = onSaved,
                )
            }
        }
    }
}

/** The login the form's fields give, for a test or a container listing; null when it has none. */
internal fun formSshAuth(form: NewConnectionFormState, credentials: CredentialManagerController?): SshAuth? =
    when (form.authMode) {
        // An empty password gives null, but a password made only of spaces still logs in as typed.
        // A key gives null when its text is blank. A blank passphrase is sent as null, so a
        // passphrase of only spaces means no passphrase.
        AuthMode.NEW_PASSWORD -> form.password.takeIf { it.isNotEmpty() }?.let { SshAuth.Password(it) }
        AuthMode.NEW_KEY -> form.privateKeyPem.takeIf { it.isNotBlank() }
            ?.let { SshAuth.PrivateKey(it, form.passphrase.takeIf(String::isNotBlank)) }
        // Goes through the credential controller's useForConnect and then toSshAuth. A missing
        // controller or a null result gives no login, which onTest and onBrowse report as an
        // incomplete form.
        AuthMode.EXISTING -> credentials?.useForConnect(form.existingCredentialId)?.toSshAuth()
        // ASK has nothing to send ahead of time, so neither the test nor the container listing can
        // run with it.
        AuthMode.ASK -> null
        AuthMode.INTERACTIVE -> SshAuth.KeyboardInteractive
    }

// --- The modal's frame ---

@Composable
private fun ModalCard(content: @Composable ColumnScope.() -> Unit) {
    // The card clips before drawing its background, so the fill follows the 12dp corners. The
    // border uses the same shape, and the height is capped at 760dp.
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 760.dp)
            .clip(shape)
            .background(Garrinor.colors.surfaceDeep)
            .border(1.dp, Garrinor.colors.cyan14, shape)
            .consumeClicks(),
        content = content,
    )
}

/** Title and subtitle: edit titles win over new ones, and remote desktops have their own. */
@Composable
private fun ModalHeader(mode: HostSection, editHost: Host?, onClose: () -> Unit) {
    // Remote-desktop sections get their own title and subtitle for new hosts. For edits, only the
    // title differs.
    val remote = mode == HostSection.RemoteDesktops
    Box(Modifier.fillMaxWidth().padding(start = 22.dp, top = 20.dp, end = 16.dp, bottom = 14.dp)) {
        // The 36dp end padding keeps long titles clear of the close button, which is placed over
        // the top-end corner of the box.
        Column(Modifier.padding(end = 36.dp)) {
            Txt(
                stringResource(
                    when {
                        // Edit plus desktop is checked first, because the plain edit branch below
                        // would otherwise catch desktop edits too.
                        editHost != null && remote -> Res.string.conn_title_edit_desktop
                        editHost != null -> Res.string.conn_title_edit
                        remote -> Res.string.conn_title_new_desktop
                        else -> Res.string.conn_title_new
                    },
                ),
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp,
            )
            Txt(
                stringResource(
                    when {
                        // The subtitle has no desktop-specific edit text, so any edit uses the
                        // same subtitle.
                        editHost != null -> Res.string.conn_subtitle_edit
                        remote -> Res.string.conn_subtitle_new_desktop
                        else -> Res.string.conn_subtitle_new
                    },
                ),
                Modifier.padding(top = 6.dp),
                color = Garrinor.colors.dim, fontSize = 12.5.sp, lineHeight = 18.sp,
            )
        }
        // The close button calls the same onClose as the scrim and Cancel. Nothing is saved.
        IconBtn("close", onClose, Modifier.align(Alignment.TopEnd), tooltip = stringResource(Res.string.shell_tip_close))
    }
}

/**
 * A named divider, so the header and footer separators read as one part of the modal frame.
 */
@Composable
private fun ModalDivider() = HLine()

/** A labelled block of the form. */
@Composable
private fun FormBlock(label: StringResource, content: @Composable () -> Unit) {
    Column {
        // The label is uppercased from the resource at runtime, so the string resources stay in
        // normal case. Its top spacing is set to zero because the body column already spaces the
        // blocks.
        FieldLabel(stringResource(label).uppercase(), top = 0.dp)
        content()
    }
}

@Composable
private fun UnsupportedProtocolBanner(modalSection: HostSection) {
    // Shown instead of the whole form. The section's rail name is inserted into the message.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Garrinor.colors.overlaySoft).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym("info", 16.sp, Garrinor.colors.dim)
        Txt(
            stringResource(Res.string.conn_unsupported_section, stringResource(sectionLabel(modalSection))),
            color = Garrinor.colors.dim, fontSize = 12.5.sp, lineHeight = 18.sp,
        )
    }
}

/** The name of [section] as the rail shows it. */
internal fun sectionLabel(section: HostSection): StringResource = when (section) {
    // The when has no else branch, so adding a HostSection value without a label here stops the
    // build.
    HostSection.Connections -> Res.string.hosts_section_connections
    HostSection.RemoteDesktops -> Res.string.hosts_section_remote_desktops
    HostSection.Terminal -> Res.string.hosts_section_terminal
}

/** The name of a connection type. */
@Composable
internal fun connectionTypeLabel(type: ConnectionType): String = stringResource(
    when (type) {
        // The same exhaustive mapping for every ConnectionType. A new type needs a label here
        // before this compiles.
        ConnectionType.SSH -> Res.string.conn_type_ssh
        ConnectionType.TELNET -> Res.string.conn_type_telnet
        ConnectionType.SERIAL -> Res.string.conn_type_serial
        ConnectionType.CONTAINER -> Res.string.conn_type_container
        ConnectionType.VNC -> Res.string.conn_type_vnc
        ConnectionType.RDP -> Res.string.conn_type_rdp
    },
)

/** One chip per type [available]; with a single type there is nothing to pick. */
@Composable
internal fun ConnectionTypeSelector(
    selected: ConnectionType?,
    onSelect: (ConnectionType) -> Unit,
    available: List<ConnectionType>,
) {
    // With zero or one type there is nothing to choose. The label is skipped too, and the form
    // keeps the type it was created with.
    if (available.size < 2) return
    FormBlock(Res.string.conn_field_protocol) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            available.forEach { type ->
                val on = type == selected
                // Each chip gets a test tag built from the enum name, for example form.type.SSH.
                // The picked chip is filled and drawn bright.
                ChipButton(
                    connectionTypeLabel(type),
                    if (on) Garrinor.colors.cyanBright else Garrinor.colors.dim,
                    { onSelect(type) },
                    Modifier.testTag("form.type.${type.name}"),
                    filled = on,
                )
            }
        }
    }
}

/** Telnet and VNC send what is typed unencrypted: the form says so under the type. */
@Composable
private fun PlaintextWarning(type: ConnectionType) {
    // The else branch returns from the composable before the row is drawn, so other types get no
    // warning and take no space.
    val text = when (type) {
        ConnectionType.TELNET -> Res.string.conn_telnet_plaintext_warning
        ConnectionType.VNC -> Res.string.conn_vnc_plaintext_warning
        else -> return
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym("warning", size = 14.sp, color = Garrinor.colors.sunset)
        Txt(stringResource(text), color = Garrinor.colors.sunset, fontSize = 11.5.sp, lineHeight = 15.sp)
    }
}

/** Name, address (or device), port (or baud) and the user; RDP adds its domain. */
@Composable
private fun GeneralSection(form: NewConnectionFormState, type: ConnectionType) {
    // For serial, the address and port fields hold the device path and the baud rate, with labels
    // to match.
    val serial = type == ConnectionType.SERIAL
    FormBlock(Res.string.conn_field_name) {
        // Desktop types get a different sample name as the placeholder. The value itself is
        // untouched.
        nameField(form, if (type.isRdp || type.isVnc) "lab-desktop" else "prod-web-01")
    }
    // The address takes all the space the fixed 120dp port box leaves.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) {
            FormBlock(if (serial) Res.string.conn_field_device else Res.string.conn_field_host_address) {
                addressField(serial, form)
            }
        }
        Box(Modifier.width(120.dp)) {
            FormBlock(if (serial) Res.string.conn_field_baud else Res.string.conn_field_port) { portField(form, serial) }
        }
    }
    // Types with SSH-style logins get one username field. RDP gets a username and a domain side by
    // side, and other types show no user field here.
    if (type.usesSshAuth) {
        FormBlock(Res.string.conn_field_username) { usernameField(form) }
    } else if (type.isRdp) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The RDP variant of the username field, with a Windows-style placeholder. It writes
            // to the same form.username.
            Box(Modifier.weight(1f)) { FormBlock(Res.string.conn_field_username) { UsernameField(form) } }
            Box(Modifier.weight(1f)) { FormBlock(Res.string.conn_field_domain) { DomainField(form) } }
        }
    }
}

// --- Field blocks and their handlers ---

// State accessors for the tag-focus, submitting and tag-draft values, the host and credential
// lookups, and the form field composables with their change handlers.

private fun readTagFocused(state: MutableState<Boolean>): Boolean = state.value

/**
 * These one-line readers and writers are the only places the file touches the tag-focus,
 * submitting and draft states, apart from the draft reads in submitNewConnection.
 */
private fun writeTagFocused(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Read by the footer's enabled check and by the guard at the start of submitNewConnection.
 */
private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun writeSubmitting(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readTagDraft(state: MutableState<String>): String = state.value

private fun writeTagDraft(state: MutableState<String>, v: String) {
    state.value = v
}

/**
 * Registers the controller's close as the dispose action. The result has to be returned as the
 * last value of the DisposableEffect block.
 */
private fun testerDisposeEffect(tester: ConnectionTestController, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose(tester::close)

/**
 * The browser's equivalent of the tester's dispose hook. It closes it when the modal leaves
 * composition or the controller is replaced.
 */
private fun browserDisposeEffect(browser: ContainerBrowseController, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose(browser::close)

/**
 * A linear search that returns the first host with a matching id, or null if there is none.
 */
private fun findHost(allHosts: List<Host>, id: String): Host? = allHosts.firstOrNull { it.id == id }

/**
 * With no credential controller the lookup gives null without calling find.
 */
private fun findCredential(credentials: CredentialManagerController?, id: String?): Credential? = credentials?.find(id)

private fun setFormName(s: NewConnectionFormState, v: String) {
    s.name = v
}

@Composable
private fun nameField(s: NewConnectionFormState, namePlaceholder: String) {
    // The placeholder comes from GeneralSection, which picks a desktop-style or server-style
    // example by type.
    ModalTextField(
        value = s.name,
        onValueChange = { v -> setFormName(s, v) },
        placeholder = namePlaceholder,
        // No leading icon for the Name field.
    )
}

@Composable
private fun protocolSection(s: NewConnectionFormState, protocols: List<ConnectionType>) {
    // Writing the type directly lets AuthPicker's LaunchedEffect then move an auth mode the new
    // type cannot use back to an allowed one.
    ConnectionTypeSelector(s.connectionType, { p -> s.connectionType = p }, protocols)
}

private fun setFormAddress(s: NewConnectionFormState, v: String) {
    s.address = v
}

@Composable
private fun addressField(serial: Boolean, s: NewConnectionFormState) {
    // Serial routes to SerialDeviceField, which writes the same form.address as the host field
    // does.
    if (serial) {
        SerialDeviceField(s)
    } else {
        ModalTextField(
            value = s.address,
            onValueChange = { v -> setFormAddress(s, v) },
            placeholder = "192.168.1.45 or example.com",
            leadingIcon = "dns",
        )
    }
}

private fun setFormPort(s: NewConnectionFormState, v: String) {
    s.port = v
}

/**
 * The port is kept as text, and the form's portOrNull decides whether it parses. The Number
 * keyboard type only hints the on-screen keyboard and does not filter what is typed.
 */
@Composable
private fun portField(s: NewConnectionFormState, serial: Boolean) {
    // Serial has no network port; the field holds the line baud rate instead.
    ModalTextField(
        value = s.port,
        onValueChange = { v -> setFormPort(s, v) },
        placeholder = if (serial) "9600" else "22",
        keyboardType = KeyboardType.Number,
    )
}

private fun setFormUsername(s: NewConnectionFormState, v: String) {
    s.username = v
}

@Composable
private fun usernameField(s: NewConnectionFormState) {
    // Used for types with SSH-style logins. RDP uses UsernameField with its own placeholder.
    ModalTextField(
        value = s.username,
        onValueChange = { v -> setFormUsername(s, v) },
        placeholder = "root or username",
        leadingIcon = "person",
    )
}

@Composable
private fun authPicker(s: NewConnectionFormState) {
    // Calls AuthPicker with its defaults, so the key generator is offered and the password is
    // worded as a first one.
    AuthPicker(s)
}

@Composable
private fun authPickerNoKeyInstall(s: NewConnectionFormState) {
    // The same picker without the key-generation button and its public-key display.
    AuthPicker(s, autoInstallKey = false)
}

/**
 * Writes the username exactly as setFormUsername does.
 */
private fun setFormUsernameValue(s: NewConnectionFormState, v: String) { s.username = v }

@Composable
private fun UsernameField(form: NewConnectionFormState) {
    ModalTextField(
        value = form.username,
        onValueChange = { setFormUsername(form, it) },
        placeholder = "Administrator",
        leadingIcon = "person",
    )
}

@Composable
private fun DomainField(form: NewConnectionFormState) {
    // Writes form.domain as typed, without trimming.
    ModalTextField(
        value = form.domain,
        onValueChange = { form.domain = it },
        placeholder = "CORP",
        leadingIcon = "domain",
    )
}

@Composable
private fun AuthBlock(form: NewConnectionFormState, editHost: Host?) {
    // A host being edited asks for a new secret, not a first one.
    AuthPicker(form, isEditing = editHost != null)
}

@Composable
private fun GroupBlock(
    form: NewConnectionFormState,
    allHosts: List<Host>,
) {
    // Passes the full host list, from which GroupPicker draws its group chips.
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
    // Wraps KeepAlivePicker so that it fits the FormBlock content slot.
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
    // Example: typing "prod" keeps it as the draft. Typing "prod," adds the tag and empties the
    // input. Pasted text such as "a,b" reaches addTag in one call.
    if (raw.contains(',')) {
        // The raw text is passed whole, comma included; addTag splits it.
        form.addTag(raw)
        writeTagDraft(tagDraft, "")
        return
    }
    writeTagDraft(tagDraft, raw)
}

private fun onTagFocusChange(
    tagFocused: MutableState<Boolean>,
    focused: Boolean,
) {
    // Only records focus. TagField opens or closes the suggestions from this value.
    writeTagFocused(tagFocused, focused)
}

// --- Pickers ---

/** The auth modes offered for [type]: VNC and RDP log in with a password only. */
private fun authModesFor(type: ConnectionType?): List<AuthMode> =
    if (type.usesSshAuth) AuthMode.entries else listOf(AuthMode.NEW_PASSWORD, AuthMode.EXISTING, AuthMode.ASK)

/**
 * Exhaustive over AuthMode, so each new mode needs a label here.
 */
private fun authModeLabel(mode: AuthMode): StringResource = when (mode) {
    AuthMode.NEW_PASSWORD -> Res.string.conn_auth_new_password
    AuthMode.NEW_KEY -> Res.string.conn_auth_new_key
    AuthMode.EXISTING -> Res.string.conn_auth_existing
    AuthMode.ASK -> Res.string.conn_auth_ask
    AuthMode.INTERACTIVE -> Res.string.conn_auth_interactive
}

/**
 * How the host logs in, with the fields the picked way needs. With [autoInstallKey] a new key can
 * be generated here, its public half shown to be installed on the server. [isEditing] words the
 * secret fields as a replacement for the one saved.
 */
@Composable
internal fun AuthPicker(form: NewConnectionFormState, autoInstallKey: Boolean = true, isEditing: Boolean = false) {
    // With no credential controller the list is empty. The saved-credential mode then offers only
    // the "pick" entry.
    val credentials = LocalCredentials.current?.credentials.orEmpty()
    // SSH-style types get every mode, and other types get only new password, saved credential and
    // ask.
    val modes = authModesFor(form.connectionType)
    // A way a new type can't log in with (a key for RDP) falls back to its first.
    LaunchedEffect(modes) { if (form.authMode !in modes) form.authMode = modes.first() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The shown selection falls back to the first allowed mode until the effect above corrects
        // form.authMode. The dropdown therefore never shows a value missing from its options.
        DropdownField(
            selected = form.authMode.takeIf { it in modes } ?: modes.first(),
            options = modes,
            labelFor = { stringResource(authModeLabel(it)) },
            onSelect = { form.authMode = it },
        )
        // The fields below follow form.authMode itself, not the clamped value shown in the
        // dropdown.
        when (form.authMode) {
            // isEditing only changes the placeholder wording. The typed password is stored the
            // same way either way.
            AuthMode.NEW_PASSWORD -> ModalTextField(
                form.password, { form.password = it },
                stringResource(if (isEditing) Res.string.conn_auth_password_new else Res.string.conn_password_field),
                leadingIcon = "key", keyboardType = KeyboardType.Password,
            )
            AuthMode.NEW_KEY -> {
                // A multi-line field, because a PEM key spans several lines.
                ModalTextField(
                    form.privateKeyPem, { form.privateKeyPem = it },
                    stringResource(Res.string.conn_auth_private_key_placeholder), singleLine = false,
                )
                ModalTextField(
                    form.passphrase, { form.passphrase = it },
                    stringResource(Res.string.conn_auth_passphrase), leadingIcon = "key", keyboardType = KeyboardType.Password,
                )
                // With no key generator provided, or with autoInstallKey off, the Generate button
                // is not drawn.
                val generator = LocalSshKeyGenerator.current
                if (autoInstallKey && generator != null) {
                    GhostButton(stringResource(Res.string.vault_generate_key), {
                        // The key's comment is the trimmed host name, or the trimmed address when
                        // the name is blank. Example: name "" and address " db1 " gives "db1". The
                        // passphrase is cleared so an earlier one is not sent with the new key.
                        val key = generator.generate(SshKeyType.ED25519, form.name.trim().ifEmpty { form.address.trim() })
                        form.privateKeyPem = key.privateKeyPem
                        form.passphrase = ""
                        form.generatedPublicKey = key.publicKeyOpenSsh
                    }, icon = "vpn_key")
                }
                // The public half is shown only after a key has been generated here. It is kept in
                // the form, not taken from the PEM field.
                if (form.generatedPublicKey.isNotEmpty()) {
                    Txt(stringResource(Res.string.conn_auth_public_key_hint), color = Garrinor.colors.dim, fontSize = 11.5.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Txt(
                            form.generatedPublicKey, Modifier.weight(1f), color = Garrinor.colors.text,
                            fontSize = 11.sp, fontFamily = LocalFonts.current.mono, maxLines = 2,
                        )
                        // Copies the whole public key, even though the text above shows at most
                        // two lines.
                        IconBtn("content_copy", { copyTextToClipboard(form.generatedPublicKey) }, tooltip = stringResource(Res.string.ai_action_copy))
                    }
                }
            }
            AuthMode.EXISTING -> {
                // VNC and RDP can only use a saved password.
                val fitting = if (form.connectionType.usesSshAuth) credentials else credentials.filter { it.secret is CredentialSecret.Password }
                // The list starts with null, meaning no credential. Its label, and the label for
                // any id not in the list, is the pick prompt. Example: for RDP, a saved SSH key
                // credential is filtered out and cannot be chosen.
                DropdownField(
                    selected = form.existingCredentialId,
                    options = listOf<String?>(null) + fitting.map { it.id },
                    labelFor = { id ->
                        fitting.firstOrNull { it.id == id }?.label ?: stringResource(Res.string.conn_auth_pick_credential)
                    },
                    onSelect = { form.existingCredentialId = it },
                )
            }
            // These modes need no fields in the form.
            AuthMode.ASK, AuthMode.INTERACTIVE -> Unit
        }
    }
}

/** The device path, with the serial ports found here to pick from. */
@Composable
internal fun SerialDeviceField(form: NewConnectionFormState) {
    // Ports are listed once, when this field enters composition. A device plugged in while the
    // modal is open does not appear until the field is shown again.
    val ports = remember { listSerialPorts() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The path can be typed directly or filled in by one of the chips below.
        ModalTextField(form.address, { form.address = it }, "/dev/ttyUSB0 or COM3", leadingIcon = "usb")
        if (ports.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a chip replaces the address with that port's path.
                ports.forEach { port ->
                    ChipButton(port.path, Garrinor.colors.dim, { form.address = port.path })
                }
            }
        }
    }
}

/** The groups the other hosts use, sorted, without blanks. */
internal fun groupOptions(hosts: List<Host>): List<String> =
    hosts.mapNotNull { it.group?.trim()?.takeIf(String::isNotEmpty) }.distinct().sortedBy { it.lowercase() }

/** A group typed, or one of the groups the other hosts use picked. */
@Composable
internal fun GroupPicker(form: NewConnectionFormState, allHosts: List<Host>) {
    // Recomputed only when the host list changes, giving distinct, trimmed, non-blank groups
    // sorted without regard to case.
    val groups = remember(allHosts) { groupOptions(allHosts) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty group shows the no-group placeholder. Typed text is stored as is, untrimmed.
        ModalTextField(form.group.orEmpty(), { form.group = it }, stringResource(Res.string.hosts_no_group), leadingIcon = "folder")
        if (groups.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                groups.forEach { group ->
                    val on = group == form.group?.trim()
                    // A chip is lit when it equals the trimmed group. Tapping the lit chip clears
                    // the group to null. Example: a group of " ops " lights chip "ops", and
                    // tapping it removes the group.
                    ChipButton(group, if (on) Garrinor.colors.cyanBright else Garrinor.colors.dim, { form.group = if (on) null else group }, filled = on)
                }
            }
        }
    }
}

/** The SSH hosts this one can be reached through; the host itself is not offered. */
@Composable
internal fun JumpHostPicker(form: NewConnectionFormState, hosts: List<Host>, selfHostId: String?) {
    // Only hosts with SSH-style logins can serve as jump hosts, and the host being edited is left
    // out. Chains through other hosts are checked later by resolveJumpChain.
    val candidates = hosts.filter { it.connectionType.usesSshAuth && it.id != selfHostId }
    // The first option is null, meaning no jump host. It is labelled with the none text, as is an
    // id not among the candidates.
    DropdownField(
        selected = form.jumpHostId,
        options = listOf<String?>(null) + candidates.map { it.id },
        labelFor = { id -> candidates.firstOrNull { it.id == id }?.let(::rowLabel) ?: stringResource(Res.string.conn_jump_none) },
        onSelect = { form.jumpHostId = it },
    )
}

@Composable
internal fun KeepAlivePicker(form: NewConnectionFormState) {
    // The current value is appended and duplicates are removed. A saved interval that is not a
    // preset still appears and stays selected. Example: a saved 45 not in KEEP_ALIVE_OPTIONS is
    // shown last.
    DropdownField(
        selected = form.keepAliveSeconds,
        options = (KEEP_ALIVE_OPTIONS + form.keepAliveSeconds).distinct(),
        labelFor = { keepAliveLabel(it) },
        onSelect = { form.keepAliveSeconds = it },
    )
}

/** Mosh instead of a plain SSH shell, with how to put mosh on the server. */
@Composable
private fun ShellSessionSection(
    moshEnabled: Boolean,
    onMoshChange: (Boolean) -> Unit,
    moshInstallHint: Boolean,
    onHintChange: (Boolean) -> Unit,
) {
    // The install link appears only while mosh is on. It toggles the hint text, and both choices
    // are kept in the form through the callbacks.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ToggleRow(stringResource(Res.string.conn_mosh_use), moshEnabled, { onMoshChange(!moshEnabled) })
        if (moshEnabled) {
            Txt(
                stringResource(Res.string.conn_mosh_install_toggle),
                Modifier.clickable { onHintChange(!moshInstallHint) },
                color = Garrinor.colors.cyanBright, fontSize = 11.5.sp,
            )
            if (moshInstallHint) {
                Txt(stringResource(Res.string.conn_mosh_install_hint), color = Garrinor.colors.dim, fontSize = 11.5.sp, lineHeight = 16.sp)
            }
        }
    }
}

/** The runtime, its namespace for Kubernetes, and the container, listed through Browse. */
@Composable
internal fun ContainerSection(form: NewConnectionFormState, browser: ContainerBrowseController?, onBrowse: () -> Unit) {
    FormBlock(Res.string.conn_container_runtime) {
        // Runtime options are labelled with their lowercased enum names, so KUBERNETES shows as
        // "kubernetes".
        DropdownField(form.containerRuntime, ContainerRuntime.entries, { it.name.lowercase() }, { form.containerRuntime = it })
    }
    // The namespace field is only shown for Kubernetes. A namespace already typed stays in the
    // form when another runtime is picked.
    if (form.containerRuntime == ContainerRuntime.KUBERNETES) {
        FormBlock(Res.string.conn_container_namespace) {
            ModalTextField(form.containerNamespace, { form.containerNamespace = it }, "default")
        }
    }
    FormBlock(Res.string.conn_container_name) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { ModalTextField(form.containerName, { form.containerName = it }, "web-1", leadingIcon = "deployed_code") }
                // Browse is offered only when a browser exists, meaning a test transport is
                // present.
                if (browser != null) GhostButton(stringResource(Res.string.conn_container_browse), onBrowse)
            }
            // A null state means there is no browser. An incomplete form reuses the connection
            // test's incomplete text, and every other problem shows the generic container failure.
            when (val state = browser?.state) {
                ContainerBrowseState.Loading -> Txt(stringResource(Res.string.conn_container_loading), color = Garrinor.colors.dim, fontSize = 11.5.sp)
                is ContainerBrowseState.Failed -> Txt(
                    stringResource(
                        if (state.problem == ContainerBrowseProblem.IncompleteForm) Res.string.conn_test_incomplete else Res.string.conn_container_failed,
                    ),
                    color = Garrinor.colors.sunset, fontSize = 11.5.sp,
                )
                is ContainerBrowseState.Loaded -> if (state.containers.isEmpty()) {
                    // A successful listing with no containers says so, rather than showing
                    // nothing.
                    Txt(stringResource(Res.string.conn_container_none), color = Garrinor.colors.dim, fontSize = 11.5.sp)
                } else {
                    // The chip matching the typed name exactly is lit. Tapping any chip replaces
                    // the name.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        state.containers.forEach { name ->
                            val on = name == form.containerName
                            ChipButton(name, if (on) Garrinor.colors.cyanBright else Garrinor.colors.dim, { form.containerName = name }, filled = on)
                        }
                    }
                }
                ContainerBrowseState.Idle, null -> Unit
            }
        }
    }
}

// --- Tags ---

/** Up to eight tags the other hosts use that match [draft] and aren't picked yet, most used first. */
fun tagSuggestions(hosts: List<Host>, tags: List<String>, draft: String): List<String> {
    // The typed draft is trimmed, stripped of one leading #, and lowercased for matching.
    val typed = draft.trim().removePrefix("#").lowercase()
    // Counts each tag across all hosts, skips tags already on the form (an exact, case-sensitive
    // match) and keeps case-insensitive substring matches. It then sorts by count, then by name,
    // and keeps eight. Example: hosts tagged [web, db] and [web] with the draft "#W" give [web],
    // because db does not contain "w".
    return hosts.flatMap { it.tags }
        .groupingBy { it }.eachCount()
        .filterKeys { it !in tags && (typed.isEmpty() || it.lowercase().contains(typed)) }
        .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key.lowercase() })
        .take(8).map { it.key }
}

@Composable
internal fun TagField(
    form: NewConnectionFormState,
    tagDraft: MutableState<String>,
    allHosts: List<Host>,
    editHost: Host?,
    duplicateOf: Host?,
) {
    // The suggestions drop down only while the tag field has the focus.
    val tagFocused = remember(editHost, duplicateOf) { mutableStateOf(false) }
    // Kept across recompositions, so the clickable surface and the text field share one focus
    // target.
    val tagFocus = remember { FocusRequester() }
    // Recomputed only when the hosts, the committed tags or the draft change.
    val tagSugs = remember(allHosts, form.tags, tagDraft.value) {
        tagSuggestions(allHosts, form.tags, tagDraft.value)
    }
    // The menu opens only while the input has focus and there is at least one suggestion.
    // Dismissing it marks the field unfocused, so it stays closed until focus changes again. The
    // panel is given the anchor's width.
    AnchoredDropdown(
        expanded = readTagFocused(tagFocused) && tagSugs.isNotEmpty(),
        onDismiss = { writeTagFocused(tagFocused, false) },
        insetPanel = false,
        anchor = { newConnectionTagInput(form, tagDraft, tagFocused, tagFocus) },
        panel = { anchorWidth -> newConnectionSuggestions(tagSugs, form, tagDraft, anchorWidth) },
    )
}

@Composable
private fun newConnectionTagInput(
    form: NewConnectionFormState,
    tagDraft: MutableState<String>,
    tagFocused: MutableState<Boolean>,
    tagFocus: FocusRequester,
) {
    // One bordered surface: committed tags and the draft input flow inside it.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(7.dp))
                .background(Garrinor.colors.bg)
                .border(1.dp, Garrinor.colors.cyan14, RoundedCornerShape(7.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember { { tagFocus.requestFocus() } },
                )
                .padding(horizontal = 10.dp, vertical = 7.dp),
    ) {
        // Each pill is keyed by its tag, so removing one keeps the state of the others in place.
        form.tags.forEach { tag ->
            key(tag) {
                // The remove lambda is remembered per form and tag, so it is not rebuilt on every
                // recomposition.
                val remove = remember(form, tag) { { form.removeTag(tag) } }
                RemovableTagPill(tag = tag, onRemove = remove)
            }
        }
        // The input flows after the pills. Clicking anywhere on the surface, with no ripple,
        // requests focus for it.
        TagInput(
            draft = readTagDraft(tagDraft),
            onDraftChange =
                remember(form, tagDraft) {
                    { v -> onTagDraftChange(form, tagDraft, v) }
                },
            onAdd =
                remember(form, tagDraft) {
                    {
                        // Enter adds the draft exactly as typed, then clears it, the same as the
                        // comma path in onTagDraftChange.
                        form.addTag(readTagDraft(tagDraft))
                        writeTagDraft(tagDraft, "")
                    }
                },
            onFocusChanged = remember(tagFocused) { { onTagFocusChange(tagFocused, it) } },
            modifier = Modifier.focusRequester(tagFocus),
        )
    }
}

/**
 * Menu of tag suggestions, sized to [width]. Picking one adds it as a tag and clears the draft.
 */
@Composable
private fun newConnectionSuggestions(
    tagSugs: List<String>,
    form: NewConnectionFormState,
    tagDraft: MutableState<String>,
    width: Dp,
) {
    // The panel's width follows the anchor width handed down by AnchoredDropdown.
    SuggestionMenu(width = width) {
        tagSugs.forEach { tag ->
            key(tag) {
                // The # is only shown in the row. The tag itself is added without it, and the
                // draft is cleared.
                SuggestionRow(
                    text = "#$tag",
                    onClick = {
                        form.addTag(tag)
                        writeTagDraft(tagDraft, "")
                    },
                )
            }
        }
    }
}

@Composable
private fun RemovableTagPill(tag: String, onRemove: () -> Unit) {
    // The pill shows the tag with a # prefix. Its close icon carries a description that names the
    // tag.
    Row(
        Modifier.clip(RoundedCornerShape(5.dp)).background(Garrinor.colors.cyan10).padding(start = 8.dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt("#$tag", color = Garrinor.colors.cyanBright, fontSize = 12.sp)
        // Removal goes through the remembered onRemove, which deletes this tag from the form.
        Sym("close", 12.sp, Garrinor.colors.dim, Modifier.clickable(onClick = onRemove), stringResource(Res.string.conn_tag_remove, tag))
    }
}

/** The draft tag: Enter adds it, a comma too (see [onTagDraftChange]). */
@Composable
private fun TagInput(
    draft: String,
    onDraftChange: (String) -> Unit,
    onAdd: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The placeholder is drawn under the input only while the draft is empty.
    val placeholder = stringResource(Res.string.conn_tag_add_placeholder)
    // The Done action calls onAdd. A minimum width of 90dp keeps the input from shrinking to
    // nothing after a row of pills. Focus changes are passed up for the suggestion menu.
    BasicTextField(
        value = draft,
        onValueChange = onDraftChange,
        modifier = modifier.widthIn(min = 90.dp).onFocusChanged { onFocusChanged(it.isFocused) }.testTag("form.tag"),
        singleLine = true,
        textStyle = TextStyle(color = Garrinor.colors.text, fontSize = 13.sp, fontFamily = LocalFonts.current.ui),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onAdd() }),
        cursorBrush = SolidColor(Garrinor.colors.cyan),
        decorationBox = { inner ->
            Box {
                if (draft.isEmpty()) Txt(placeholder, color = Garrinor.colors.faint, fontSize = 13.sp)
                inner()
            }
        },
    )
}

@Composable
private fun SuggestionMenu(width: Dp, content: @Composable ColumnScope.() -> Unit) {
    // The width is applied to the panel so the suggestions line up with the tag surface.
    MenuPanel(Modifier.width(width), content)
}

@Composable
private fun SuggestionRow(text: String, onClick: () -> Unit) {
    // Rows span the menu's width and are cut to one line, so a long tag does not wrap.
    Txt(
        text,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(5.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp),
        fontSize = 12.5.sp,
        maxLines = 1,
    )
}

// --- Notes, AI policy ---

// The note is cut by capNotes as it is typed.
@Composable
private fun NotesField(form: NewConnectionFormState) {
    // The change lambda is remembered per form, and every change is stored only after passing
    // through capNotes.
    ModalTextField(
        value = form.notes,
        onValueChange = remember(form) { { form.notes = capNotes(it) } },
        placeholder = stringResource(Res.string.conn_notes_placeholder),
        singleLine = false,
        maxLength = 64,
    )
}

@Composable
internal fun PolicySection(form: NewConnectionFormState) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // One row per option. A row is selected when its policy equals the form's aiPolicy, and
        // tapping a row sets it.
        POLICY_OPTIONS.forEach { option ->
            PolicyRow(
                option = option,
                selected = form.aiPolicy == option.policy,
                onSelect = remember(form, option) { { form.aiPolicy = option.policy } },
            )
        }
    }
}

@Composable
private fun PolicyRow(option: AiPolicyOption, selected: Boolean, onSelect: () -> Unit) {
    val shape = RoundedCornerShape(7.dp)
    // The selected row gets the cyan border and a filled radio symbol. The others keep the line
    // colour.
    Row(
        Modifier.fillMaxWidth().clip(shape)
            .border(1.dp, if (selected) Garrinor.colors.cyan else Garrinor.colors.line, shape)
            .clickable(onClick = onSelect).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Sym(if (selected) "radio_button_checked" else "radio_button_unchecked", 16.sp, if (selected) Garrinor.colors.cyanBright else Garrinor.colors.faint)
        Column {
            Txt(stringResource(option.label), fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
            Txt(stringResource(option.description), color = Garrinor.colors.dim, fontSize = 11.sp, lineHeight = 15.sp)
        }
    }
}

// --- Sync hint, test, footer ---

@Composable
private fun SyncHintRow() {
    // A fixed row at the end of the form body. It reads nothing from the form.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Sym("shield_lock", size = 14.sp, color = Garrinor.colors.moss)
        Txt(stringResource(Res.string.conn_footer_encrypted), color = Garrinor.colors.faint, fontSize = 11.sp)
    }
}

/** "Test connection" and what the last test found. */
@Composable
private fun RowScope.TestConnectionRow(controller: ConnectionTestController?, canTest: Boolean, onTest: () -> Unit) {
    // The button is always clickable. canTest only dims it, and a press on an incomplete form goes
    // through onTest to show the incomplete status.
    GhostButton(
        stringResource(Res.string.conn_test), onTest, Modifier.testTag("form.test"),
        color = if (canTest) Garrinor.colors.text else Garrinor.colors.faint,
        borderColor = if (canTest) Garrinor.colors.lineStrong else Garrinor.colors.line,
    )
    // With no controller the status is treated as Idle, so no label is drawn.
    val status = controller?.status ?: ConnectionTestStatus.Idle
    if (status != ConnectionTestStatus.Idle) TestStatusLabel(status)
}

@Composable
private fun RowScope.TestStatusLabel(status: ConnectionTestStatus) {
    // Idle returns before drawing. Success is green, with the round-trip time when it is known.
    // Every failure is drawn in the warning colour.
    val (text, color) = when (status) {
        ConnectionTestStatus.Idle -> return
        ConnectionTestStatus.Running -> stringResource(Res.string.conn_test_running) to Garrinor.colors.dim
        is ConnectionTestStatus.Success -> (
            status.rttMs?.let { stringResource(Res.string.conn_test_ok_rtt, it.toInt()) } ?: stringResource(Res.string.conn_test_ok)
            ) to Garrinor.colors.moss
        is ConnectionTestStatus.Failure -> when (val p = status.problem) {
            ConnectionTestProblem.AuthenticationFailed -> stringResource(Res.string.conn_test_auth_failed)
            ConnectionTestProblem.ConnectionFailed -> stringResource(Res.string.conn_test_failed)
            ConnectionTestProblem.IncompleteForm -> stringResource(Res.string.conn_test_incomplete)
            is ConnectionTestProblem.HostKeyRejected -> hostKeyRefusalLine(p.refusal, false)
            is ConnectionTestProblem.Jump -> jumpProblemText(p.problem)
        } to Garrinor.colors.sunset
    }
    // A weight without fill lets a long status wrap in the space left beside the button, without
    // pushing the button away.
    Txt(text, Modifier.weight(1f, fill = false).testTag("form.test.status"), color = color, fontSize = 11.5.sp, lineHeight = 15.sp)
}

@Composable
private fun ModalFooter(
    test: (@Composable RowScope.() -> Unit)?,
    form: NewConnectionFormState,
    editHost: Host?,
    hostsController: HostManagerController?,
    credentialsController: CredentialManagerController?,
    submitting: MutableState<Boolean>,
    tagDraft: MutableState<String>,
    onClose: () -> Unit,
    onSaved: (Host) -> Unit,
) {
    // The footer sits under the second divider, outside the form body.
    Row(
        Modifier.fillMaxWidth().background(Garrinor.colors.shade15).padding(horizontal = 22.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted left row takes the free width, which keeps Cancel and Save at the right
        // edge whether or not a test row is shown.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            test?.invoke(this)
        }
        CancelButton(stringResource(Res.string.conn_cancel), onClose, Modifier.testTag("form.cancel"))
        // Disabled while a save is under way. With no host controller it stays enabled, because
        // Save then only closes. Otherwise it follows form.canSave.
        PrimaryButton(
            stringResource(if (editHost != null) Res.string.conn_save_changes else Res.string.conn_save),
            {
                // Every save-time state is passed through, so the tag draft and the secrets are
                // handled in one place.
                submitNewConnection(hostsController, onSaved, onClose, form, editHost, submitting, tagDraft, credentialsController)
            },
            Modifier.testTag("form.save"),
            enabled = !readSubmitting(submitting) && (hostsController == null || form.canSave),
        )
    }
}

private fun submitNewConnection(
    hosts: HostManagerController?,
    onSaved: (Host) -> Unit,
    onClose: () -> Unit,
    form: NewConnectionFormState,
    editHost: Host?,
    submitting: MutableState<Boolean>,
    tagDraft: MutableState<String>,
    credentials: CredentialManagerController?,
) {
    // Ignores a second save once one has started.
    if (readSubmitting(submitting)) return
    // Without a host controller there is nowhere to save, so the modal just closes.
    if (hosts == null) {
        onClose()
        return
    }
    // Checked again here, as well as by the button's enabled state.
    if (!form.canSave) return
    // A tag still in the input is added before saving.
    if (tagDraft.value.isNotBlank()) {
        // Adds the draft as a tag and clears it, so a tag typed without a comma or Enter is still
        // saved.
        form.addTag(tagDraft.value)
        tagDraft.value = ""
    }
    // Setting the flag disables the Save button through readSubmitting.
    writeSubmitting(submitting, true)
    // The credential is resolved first, so the draft carries the final `credentialId`.
    val resolvedCredentialId = form.resolveCredentialId { draft -> credentials?.save(draft) }
    // A null id creates a new host, which covers both new hosts and duplicates. An edit passes the
    // edited host's id.
    val saved = hosts.save(form.toDraft(id = editHost?.id, credentialId = resolvedCredentialId))
    // The caller receives the host exactly as the controller returned it.
    onSaved(saved)
    // Once saved, the secrets are cleared from the form.
    form.password = ""
    // The key and passphrase are cleared along with the password, after the host has been saved.
    form.privateKeyPem = ""
    form.passphrase = ""
    // The modal closes only after onSaved has run.
    onClose()
}
