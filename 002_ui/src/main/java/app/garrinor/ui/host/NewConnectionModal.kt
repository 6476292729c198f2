package app.garrinor.ui.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.hasConnectionTest
import app.garrinor.shared.ssh.hasJumpHostPicker
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.app.LocalCredentials
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalTestTransport
import app.garrinor.ui.connection.ConnectionTestController
import app.garrinor.ui.connection.ContainerBrowseController
import app.garrinor.ui.connection.resolveJumpChain
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_duplicate_name
import app.garrinor.ui.generated.resources.hosts_no_group
import org.jetbrains.compose.resources.stringResource

@Composable
fun NewConnectionModal(
    state: DesktopDesignState,
    editHost: Host? = null,
    duplicateOf: Host? = null,
) {
    val hostsController = LocalHosts.current
    // With no hosts controller provided, an empty list is used, so lookups and group options find
    // nothing.
    val allHosts = hostsController?.hosts ?: emptyList()
    val credentialsController = LocalCredentials.current
    // Resolved outside the form's remember block because stringResource is composable and cannot
    // be called from remember's calculation.
    val duplicateName = duplicateOf?.let {
        stringResource(Res.string.conn_duplicate_name, it.label)
    }
    val section = state.modalSection
    // Rebuilt whenever the edited host, the duplicated host or the section changes, so any of
    // these switches discards unsaved input. An edited host takes priority over a duplicate, and a
    // plain section form is used only when neither is set.
    val form = remember(
        editHost, duplicateOf, section,
    ) {
        when {
            editHost != null      -> NewConnectionFormState.fromHost(editHost)
            // duplicateName is never null here because duplicateOf is set, so orEmpty only
            // satisfies the type.
            duplicateOf != null   -> NewConnectionFormState.duplicateOf(
                duplicateOf, duplicateName.orEmpty(),
            )
            else                  -> NewConnectionFormState.forSection(section)
        }
    }
    // Keyed only on the edited and duplicated host, so a section switch keeps the saving flag even
    // though the form itself is rebuilt.
    var isSaving by remember(editHost, duplicateOf) { mutableStateOf(false) }
    var tagInput by remember(editHost, duplicateOf) { mutableStateOf("") }

    val transport = LocalTestTransport.current
    val testScope = rememberCoroutineScope()
    val showsTest = form.connectionType.hasConnectionTest
    // A new controller is built when the transport, the scope or the type's test support changes.
    // It stays null when the type has no test or no transport is provided.
    val testerController = remember(transport, testScope, showsTest) {
        if (showsTest && transport != null) {
            ConnectionTestController(transport, testScope)
        } else {
            null
        }
    }
    
    // Keyed on the controller, so a replaced controller is closed as well as the last one when the
    // modal leaves composition.
    DisposableEffect(testerController) {
        onDispose { testerController?.close() }
    }

    val containerBrowser = remember(transport, testScope) {
        if (transport != null) ContainerBrowseController(transport, testScope) else null
    }
    DisposableEffect(containerBrowser) {
        onDispose { containerBrowser?.close() }
    }

    // EXISTING counts only if the chosen id still matches a stored credential. ASK never enables
    // the test, and INTERACTIVE always counts as having a secret.
    val hasSecretForTest = when (form.authMode) {
        AuthMode.NEW_PASSWORD -> form.password.isNotEmpty()
        AuthMode.NEW_KEY      -> form.privateKeyPem.isNotBlank()
        AuthMode.EXISTING     -> credentialsController?.credentials
            ?.any { it.id == form.existingCredentialId } ?: false
        AuthMode.ASK          -> false
        AuthMode.INTERACTIVE  -> true
    }
    // The port has to parse, so an empty or non-numeric port disables the test even when every
    // other field is filled.
    val canTest = testerController != null &&
        hasSecretForTest &&
        form.address.isNotBlank() &&
        form.username.isNotBlank() &&
        form.portOrNull != null

    // Any change to a field that affects the connection clears the previous test result and
    // container listing, so neither describes settings that are no longer entered.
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
        containerBrowser?.reset()
    }

    // These lookups are re-created only when the host list or the credentials controller changes.
    val hostLookup = remember(allHosts) {
        { id: String -> allHosts.firstOrNull { it.id == id } }
    }
    val credentialLookup = remember(credentialsController) {
        { id: String -> credentialsController?.credentials?.firstOrNull { it.id == id } }
    }
    // Recomputed on every recomposition from the current jump host pick. targetHostId is null for
    // a new or duplicated host.
    val testJumpChain = resolveJumpChain(
        form.jumpHostId,
        excludeHostId = editHost?.id,
        findHost = hostLookup,
        findCredential = credentialLookup,
    )

    ModalScrim(onDismiss = state::closeModal) {
        Box(
            modifier = Modifier
                .padding(top = 100.dp)
                .width(560.dp),
        ) {
            ModalCard {
                ModalHeader(state = state, mode = section, editHost = editHost)

                ModalDivider()

                Column(
                    modifier = Modifier
                        .padding(horizontal = 22.dp, vertical = 20.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // No supported connection type for this section: show a
                    // banner instead of the form.
                    if (form.connectionType == null) {
                        UnsupportedProtocolBanner(modalSection = section)
                    } else {
                        // Connection type selector, limited to the types
                        // available for the current section.
                        ConnectionTypeSelector(
                            selected  = form.connectionType,
                            onSelect  = { p -> form.connectionType = p },
                            available = SystemProtocol.availableFor(section),
                        )

                // «GENERAL» group
                GeneralSection(
                    label = form.label,
                    onLabelChange = { v -> form.label = v },
                    address = form.address,
                    onAddressChange = { v -> form.address = v },
                    port = form.port,
                    onPortChange = { v -> form.port = v },
                    username = form.username,
                    onUsernameChange = { v -> form.username = v },
                )

                // The first value is the label for "no group" and the second is the groups taken
                // from the existing hosts.
                val groups = stringResource(Res.string.hosts_no_group) to
                    groupOptions(allHosts)
                GroupsSection(
                    group = form.group,
                    onGroupChange = { v -> form.group = v },
                    groups = groups,
                    tags = form.tags,
                    tagInput = tagInput,
                    onTagInputChange = { tagInput = it },
                    onCommitTag = {
                        val trimmed = tagInput.trim().removePrefix("#")
                        if (trimmed.isNotEmpty() && trimmed !in form.tags) {
                            form.tags = form.tags + trimmed
                        }
                        tagInput = ""
                    },
                    onRemoveTag = { t -> form.tags = form.tags - t },
                )

                // «AUTHENTICATION» section.
                AuthSection(
                    authMode = form.authMode,
                    onAuthModeChange = { m -> form.authMode = m },
                    existingCredentialId = form.existingCredentialId,
                    onExistingCredentialIdChange = { id ->
                        form.existingCredentialId = id
                    },
                    credentials = credentialsController?.credentials ?: emptyList(),
                    connectionType = form.connectionType,
                    password = form.password,
                    onPasswordChange = { v -> form.password = v },
                    privateKeyPem = form.privateKeyPem,
                    onPrivateKeyPemChange = { v -> form.privateKeyPem = v },
                    passphrase = form.passphrase,
                    onPassphraseChange = { v -> form.passphrase = v },
                )

                // Jump hosts, only for connection types that support them.
                if (form.connectionType.hasJumpHostPicker) {
                    JumpHostsSection(
                        authMode     = form.authMode,
                        jumpHostId   = form.jumpHostId,
                        editingHostId = editHost?.id,
                        allHosts     = allHosts,
                        credentials  = credentialsController?.credentials ?: emptyList(),
                        onJumpHostIdChange = { id -> form.jumpHostId = id },
                    )
                }

                if (form.connectionType == SystemProtocol.Shell) {
                    ShellSessionSection(
                        moshEnabled     = form.useMosh,
                        onMoshChange    = { v -> form.useMosh = v },
                        moshInstallHint = form.moshInstallHint,
                        onHintChange    = { v -> form.moshInstallHint = v },
                    )
                }

                // Sync hint row.
                SyncHintRow()

                // Connection test, for connection types that support it.
                if (showsTest) {
                    TestConnectionRow(
                        controller = testerController,
                        canTest    = canTest,
                        jumpChain  = testJumpChain,
                        allHosts   = allHosts,
                    )
                }
                } // end else (connectionType != null)
            }

                ModalDivider()

                ModalFooter(
                    state = state,
                    form = form,
                    editHost = editHost,
                    duplicateOf = duplicateOf,
                    hostsController = hostsController,
                    credentialsController = credentialsController,
                    isSaving = isSaving,
                    onSavingChange = { isSaving = it },
                )
            }
        }
    }
}
