package app.garrinor.ui.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.IntSize
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.isRdp
import app.garrinor.shared.ssh.isVnc
import app.garrinor.shared.vnc.VncAuth
import app.garrinor.ui.app.CustomGroup
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.app.DesktopView
import app.garrinor.ui.app.GroupDialog
import app.garrinor.ui.app.LocalAi
import app.garrinor.ui.app.LocalConnectHost
import app.garrinor.ui.app.LocalConnectPane
import app.garrinor.ui.app.LocalCredentials
import app.garrinor.ui.app.LocalHostClickConnectMode
import app.garrinor.ui.app.LocalHostTrust
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalKeyboardInteractive
import app.garrinor.ui.app.LocalRunSnippetOnHost
import app.garrinor.ui.app.LocalRunbookRunner
import app.garrinor.ui.app.LocalSessions
import app.garrinor.ui.app.LocalShowTerminal
import app.garrinor.ui.app.LocalSnippets
import app.garrinor.ui.app.LocalSync
import app.garrinor.ui.app.LocalTerminalHistory
import app.garrinor.ui.app.remoteChromeHidden
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.connection.DesktopPasswordDialog
import app.garrinor.ui.connection.JumpChainProblem
import app.garrinor.ui.connection.JumpChainResolution
import app.garrinor.ui.connection.JumpErrorDialog
import app.garrinor.ui.connection.KeyboardInteractiveHost
import app.garrinor.ui.connection.connectableSecrets
import app.garrinor.ui.connection.connectionSubtitle
import app.garrinor.ui.connection.resolveJumpChain
import app.garrinor.ui.connection.toRdpPassword
import app.garrinor.ui.connection.toSshAuth
import app.garrinor.ui.connection.toTarget
import app.garrinor.ui.connection.toVncAuth
import app.garrinor.ui.design.ConfirmActionDialog
import app.garrinor.ui.design.NoticeDialog
import app.garrinor.ui.design.spaceLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.shell_close_pane_message
import app.garrinor.ui.generated.resources.shell_connect
import app.garrinor.ui.generated.resources.shell_replace_pane_title
import app.garrinor.ui.generated.resources.shell_this_session
import app.garrinor.ui.generated.resources.term_ai_dismiss
import app.garrinor.ui.generated.resources.term_player_invalid
import app.garrinor.ui.generated.resources.term_player_title
import app.garrinor.ui.generated.resources.term_record_start
import app.garrinor.ui.host.DesktopDeleteHostDialog
import app.garrinor.ui.host.GroupDialog as GroupNameDialog
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.host.HostSection
import app.garrinor.ui.host.NewConnectionModal
import app.garrinor.ui.host.ProdCommandGate
import app.garrinor.ui.host.ProdConnectDialog
import app.garrinor.ui.host.ProdConnectRequest
import app.garrinor.ui.host.ProdGuardSync
import app.garrinor.ui.host.RdpFileImportModal
import app.garrinor.ui.host.SshConfigImportModal
import app.garrinor.ui.host.prodConnectGate
import app.garrinor.ui.host.prodDisplayRisk
import app.garrinor.ui.host.rememberProductionLookup
import app.garrinor.ui.host.rowLabel
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.remote.RemoteViewport
import app.garrinor.ui.remote.toRdpRequest
import app.garrinor.ui.runbook.RunbookPauseAnnouncer
import app.garrinor.ui.runbook.RunbookStartDialog
import app.garrinor.ui.session.BroadcastPanel
import app.garrinor.ui.session.PaneSyncBinder
import app.garrinor.ui.session.PendingCloseDialog
import app.garrinor.ui.session.SessionView
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.session.broadcastTargets
import app.garrinor.ui.settings.AiProviderCards
import app.garrinor.ui.settings.DesktopByokFields
import app.garrinor.ui.settings.SettingsPanel
import app.garrinor.ui.settings.SyncSection
import app.garrinor.ui.settings.closeSettingsAction
import app.garrinor.ui.snippet.SnippetRunDialog
import app.garrinor.ui.snippet.maskSecrets
import app.garrinor.ui.sync.PairingShowDialog
import app.garrinor.ui.sync.SyncSetupDialog
import app.garrinor.ui.terminal.CastOpenDriver
import app.garrinor.ui.terminal.CastOpenResult
import app.garrinor.ui.terminal.CastPlayerOverlay
import app.garrinor.ui.terminal.CommandPalette
import app.garrinor.ui.terminal.recordingOutcomeMessage
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.trust.HostTrustHost
import app.garrinor.ui.vault.LockScreen
import org.jetbrains.compose.resources.stringResource

/**
 * This is the root of the desktop UI. It holds the pending connect dialogs (password, production,
 * jump-chain errors) and provides the connect callbacks to the tree.
 */
@Composable
fun DesktopChrome(
    state: DesktopDesignState,
    /** External lock callback; when null the built-in lock screen is shown while locked. */
    onLock: (() -> Unit)?,
    sessions: SessionsController?,
    credentials: CredentialManagerController?,
    /** Invoked whenever the credential controller is provided anew (e.g. after unlock). */
    onVaultUnlocked: () -> Unit,
    /** Current user-created groups, loaded into [state] together with [onVaultUnlocked]. */
    customGroupsProvider: () -> List<CustomGroup>,
    /** Move/close/resize handling for an undecorated window; null when not used. */
    windowChrome: WindowChrome? = null,
) {
    // Hosts can be null, and every use below goes through a safe call.
    val hosts = LocalHosts.current
    // Process-level terminal command history (command palette).
    val termHistory = LocalTerminalHistory.current
    // Host rows don't know the live SessionsController / CredentialManagerController. DesktopChrome
    // owns both, so it exposes a single "connect by Host" callback down the tree and resolves the
    // credential / opens the session here — in one place instead of at every row call site.
    val windowInfo = LocalWindowInfo.current
    // The density is captured here because openRdpWith runs outside composition and cannot read it
    // there.
    val displayScale = LocalDensity.current.density

    // Reload credential-dependent data whenever the credential controller changes.
    val sync = LocalSync.current
    LaunchedEffect(credentials) {
        // This also runs on first composition, including when credentials is null, where the
        // reload is skipped. Groups are loaded after the unlock hook and the reload.
        onVaultUnlocked()
        // The chrome mounts on unlock: sync, paused by the lock, signs in again.
        sync?.resumeAfterUnlock()
        credentials?.reload()
        state.loadCustomGroups(customGroupsProvider())
    }
    // Target waiting for a password (its auth could not be resolved from saved credentials).
    var pendingAuth by remember { mutableStateOf<PendingAuth?>(null) }
    // VNC host waiting for a password (nothing saved).
    var pendingVncHost by remember { mutableStateOf<Host?>(null) }
    // RDP host waiting for a password: it has a username but no saved password.
    var pendingRdpHost by remember { mutableStateOf<Host?>(null) }
    // Pending production-host confirmation — non-null = dialog visible.
    val prodConnectState = remember { mutableStateOf<ProdConnectRequest?>(null) }
    var prodConnect by prodConnectState
    // Unresolvable jump/bastion chain — shown in an error dialog
    // (never silently connect direct).
    var jumpProblem by remember { mutableStateOf<JumpChainProblem?>(null) }

    // The gate's result becomes the dialog state: a non-null request shows the production
    // confirmation with the block as its connect action. Types are checked in order RDP, then VNC,
    // and everything else goes through SSH.
    val connectHost = remember(sessions, credentials, state, hosts, displayScale) {
        { host: Host ->
            // Production gate first (blind connect)
            prodConnect = prodConnectGate(host) {
                if (host.connectionType.isRdp) {
                    // RDP hosts never go through openVnc or SSH.
                    val password = credentials?.useForConnect(host.credentialId)?.toRdpPassword()
                    // A saved RDP password opens the session directly. Without one, a blank
                    // username sends the user to the edit form, and a username alone asks for the
                    // password.
                    if (password != null) {
                        openRdpWith(state, sessions, windowInfo, displayScale, hosts, host, password)
                    } else if (host.username.isBlank()) {
                        state.openEditModal(host) // nothing to authorize with — fill it in
                    } else {
                        pendingRdpHost = host // no saved password → ask for one
                    }
                } else if (host.connectionType.isVnc) {
                    // Saved credential → open immediately; nothing saved → password dialog.
                    val cred = credentials?.useForConnect(host.credentialId)
                    // For VNC, any saved credential opens the session immediately, and its
                    // conversion decides the auth.
                    if (cred != null) {
                        state.recordRecentHost(host.id)
                        // Resize and quality changes made in the session are stored back on the
                        // host by its id, so the next connect uses them.
                        sessions?.openVnc(host.id, rowLabel(host), connectionSubtitle(host), host.toTarget(), cred.toVncAuth(), host.vncResizeToWindow, { on -> hosts?.setVncResizeToWindow(host.id, on) }, host.vncQuality, { q -> hosts?.setVncQuality(host.id, q) }, host.remoteClipboard)
                        state.showSection(HostSection.RemoteDesktops)
                    } else {
                        pendingVncHost = host
                    }
                } else {
                    // SSH targets open in a new tab once their auth resolves, or wait for a
                    // password prompt.
                    connectOrAsk(credentials, sessions, state, hosts, { jumpProblem = it }, { pendingAuth = it }, PendingAuth.NewTab(host))
                }
            }
        }
    }

    // "Run on host": open a new tab to the host and send the line into it once connected,
    // instead of into whatever session is already focused.
    val runSnippetOnHost = remember(sessions, credentials, state, hosts) {
        { host: Host, line: String, secrets: List<String> ->
            // The production confirmation shows the line with secret values masked;
            // the unmasked line is what gets sent.
            val masked = maskSecrets(line, secrets)
            // Risk is assessed on the unmasked line, so masking secrets for display cannot hide
            // what makes the command risky.
            val reason = prodDisplayRisk(line)?.assessment?.reason
            prodConnect = prodConnectGate(host, masked, reason) {
                // The unmasked line is the one carried with the target and sent.
                connectOrAsk(credentials, sessions, state, hosts, { jumpProblem = it }, { pendingAuth = it }, PendingAuth.Snippet(host, line))
            }
        }
    }

    // Connect a host into a pane of the active tab.
    val connectPaneHost = remember(sessions, credentials, state, hosts) {
        { host: Host, paneId: String ->
            prodConnect = prodConnectGate(host) {
                // The tab id is read when the gate's action runs, not when the callback was
                // created; it is null when there is no session controller.
                connectOrAsk(credentials, sessions, state, hosts, { jumpProblem = it }, { pendingAuth = it }, PendingAuth.Pane(host, sessions?.activeId, paneId))
            }
        }
    }

    // Locking also drops every pending connect dialog so none of them outlives the lock; the
    // built-in lock screen's too, since the dialogs are composed after it and would show above it.
    val lockClearingDialogs: () -> Unit = {
        // Every pending connect dialog is cleared before the lock runs, so none of them is
        // still set when the lock takes effect.
        pendingAuth = null
        pendingVncHost = null
        pendingRdpHost = null
        prodConnect = null
        jumpProblem = null
        state.dismissClose() // confirm-close dialog must not outlive the lock
        (onLock ?: state::lock)()
    }

    // Show the terminal: the Terminal section when a session controller exists,
    // otherwise the Terminal view.
    val showTerminal: () -> Unit = {
        if (sessions != null) state.showSection(HostSection.Terminal) else state.showView(DesktopView.Terminal)
    }

    // Connect callbacks and related settings are provided to the whole tree from here.
    CompositionLocalProvider(
        LocalConnectHost provides connectHost,
        LocalConnectPane provides connectPaneHost,
        LocalRunSnippetOnHost provides runSnippetOnHost,
        LocalCredentials provides credentials,
        LocalHostClickConnectMode provides state.settings.hostClickConnectMode,
        LocalShowTerminal provides showTerminal,
    ) {
        // Snippets can be null. The key handler and the run dialog both tolerate that.
        val snippets = LocalSnippets.current
        // Updated state so the key handler always sees the current lock action.
        val lockAction = rememberUpdatedState(lockClearingDialogs)
        // App-wide shortcuts live in one root preview handler, so a focused terminal
        // pane can't consume them first.
        val onRootKey: (KeyEvent) -> Boolean = remember(state, sessions, snippets) {
            DesktopChromeOnRootKey(state, sessions, lockAction, snippets, prodConnectState)
        }
        // While a remote session is in control mode, DesktopShell drops the toolbar/tab bar.
        val bareDesktop = remoteChromeHidden(state.remoteImmersive, sessions?.activeDesktop != null, state.appOverlay != null)
        // A preview handler on the root sees key events before the focused child does, so app
        // shortcuts win over a terminal pane that would otherwise consume them.
        // The root takes the keyboard whenever nothing in it holds it (once the chrome shows, after a
        // dialog closes), so the shortcuts work without a click first.
        val rootFocus = remember { FocusRequester() }
        var rootHasFocus by remember { mutableStateOf(false) }
        LaunchedEffect(rootHasFocus) { if (!rootHasFocus) rootFocus.requestFocus() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Garrinor.colors.bg)
                .onPreviewKeyEvent(onRootKey)
                .onFocusChanged { rootHasFocus = it.hasFocus }
                .focusRequester(rootFocus)
                .focusable(),
        ) {
            // Box children are drawn in order, so everything composed after the shell is layered
            // above it.
            DesktopShell(state, lockClearingDialogs, windowChrome, bareDesktop)

            // ── floating panels above the shell ────────────────
            // A loaded recording opens in a player tab; any other result is shown by the state.
            val playerTabTitle = stringResource(Res.string.term_player_title)
            // A loaded recording only becomes a player tab when a session controller exists;
            // without one, even a loaded result is handed to the state to show.
            CastOpenDriver(state) { result ->
                if (result is CastOpenResult.Loaded && sessions != null) {
                    // The overlay is cleared before the player tab opens, so it does not stay on
                    // top of the new tab.
                    state.clearOverlay()
                    sessions.openPlayer(spaceLabel(result.fileName, playerTabTitle), result.cast)
                } else {
                    state.showCast(result)
                }
            }
            state.castRecording?.let { rec -> CastPlayerOverlay(rec) { state.closeCast() } }
            if (state.castInvalid) {
                NoticeDialog(
                    stringResource(Res.string.term_player_title),
                    stringResource(Res.string.term_player_invalid),
                    stringResource(Res.string.term_ai_dismiss),
                ) { state.dismissCastError() }
            }
            // Recording-start outcome.
            state.recordingNotice?.let { outcome ->
                NoticeDialog(
                    stringResource(Res.string.term_record_start),
                    recordingOutcomeMessage(outcome),
                    stringResource(Res.string.term_ai_dismiss),
                ) { state.dismissRecordingNotice() }
            }
            // The broadcast targets are recomputed on every recomposition while the panel is open.
            if (state.broadcastOpen) {
                val broadcast = state.broadcast
                val targets = broadcastTargets(sessions, rememberProductionLookup())
                BroadcastPanel(broadcast, targets) { state.closeBroadcast() }
            }
            if (state.commandPaletteOpen) {
                // A picked command goes to the live terminal of the active tab's focused pane.
                val palettePane = sessions?.active?.focusedPane
                // This is null unless the focused pane is connected. A picked command is then
                // dropped, but the palette still closes.
                val liveTerminal = (palettePane?.controller?.uiState as? ConnectionUiState.Connected)?.terminal
                CommandPalette(
                    termHistory,
                    palettePane?.controller?.historyKey,
                    { command ->
                        liveTerminal?.applyHistoryCommand(command)
                        // The palette closes after a pick even when there was no live terminal to
                        // receive it.
                        state.closeCommandPalette()
                    },
                    { state.closeCommandPalette() },
                )
            }
            // The modal gets both the host being edited and the host being duplicated, and either
            // can be null.
            if (state.modalOpen) {
                NewConnectionModal(state, state.editingHost, state.duplicatingHost)
            }
            // Import hosts from an SSH config file.
            state.sshImport?.let { SshConfigImportModal(state, it) }
            // Import a saved session from an .rdp file.
            state.rdpImport?.let { RdpFileImportModal(state, it) }
            if (state.settingsOpen) {
                SettingsPanel(
                    state.settings,
                    closeSettingsAction(state),
                    aiTab = { LocalAi.current?.let { AiProviderCards(it) { DesktopByokFields(it) } } },
                    syncTab = { SyncSection(state) },
                )
            }

            // With no sync service, neither the setup nor the pairing dialog is shown, whatever
            // their flags say.
            LocalSync.current?.let { sync ->
                if (state.syncSetupOpen) SyncSetupDialog(sync) { state.closeSyncSetup() }
            }
            // Pairing another device.
            LocalSync.current?.let { sync ->
                if (state.pairingOpen) PairingShowDialog(sync) { state.closePairing() }
            }

            // Built-in lock screen, used only when no external lock callback is given.
            if (onLock == null && state.locked) LockScreen(state)

            // Keyboard-interactive and host-key trust prompts.
            KeyboardInteractiveHost(LocalKeyboardInteractive.current)
            HostTrustHost(LocalHostTrust.current)

            // Password prompt for a target without usable saved auth.
            pendingAuth?.let { pending ->
                DesktopPasswordDialog(
                    pending.host,
                    { pendingAuth = null },
                    { password ->
                        pendingAuth = null
                        // Jump chain is resolved first; an unresolvable chain shows an error
                        // instead of connecting without the bastion.
                        openResolved(sessions, state, hosts, credentials, { jumpProblem = it }, pending, SshAuth.Password(password))
                    },
                    // Saved credentials of this vault that fit the host, offered next to the field.
                    connectableSecrets(credentials?.credentials.orEmpty(), pending.host, hosts?.hosts.orEmpty()),
                    { saved ->
                        pendingAuth = null
                        // Same resolve path as an inline password.
                        openResolved(sessions, state, hosts, credentials, { jumpProblem = it }, pending, saved.toSshAuth())
                    },
                )
            }

            // Password dialog for a VNC host with no saved credential.
            pendingVncHost?.let { host ->
                val openVncWith: (VncAuth) -> Unit = { auth ->
                    pendingVncHost = null
                    state.recordRecentHost(host.id)
                    sessions?.openVnc(host.id, rowLabel(host), connectionSubtitle(host), host.toTarget(), auth, host.vncResizeToWindow, { on -> hosts?.setVncResizeToWindow(host.id, on) }, host.vncQuality, { q -> hosts?.setVncQuality(host.id, q) }, host.remoteClipboard)
                    state.showSection(HostSection.RemoteDesktops)
                }
                // Leaving the field empty connects with no VNC authentication, not with an empty
                // password.
                DesktopPasswordDialog(
                    host,
                    { pendingVncHost = null },
                    // An empty password connects without VNC authentication.
                    { password -> openVncWith(if (password.isEmpty()) VncAuth.None else VncAuth.Password(password)) },
                    connectableSecrets(credentials?.credentials.orEmpty(), host, hosts?.hosts.orEmpty()),
                    { saved -> openVncWith(saved.toVncAuth()) },
                )
            }

            // Password dialog for an RDP host with no password saved.
            pendingRdpHost?.let { host ->
                DesktopPasswordDialog(
                    host,
                    { pendingRdpHost = null },
                    { password ->
                        pendingRdpHost = null
                        // A typed password is used as-is for RDP.
                        openRdpWith(state, sessions, windowInfo, displayScale, hosts, host, password)
                    },
                    connectableSecrets(credentials?.credentials.orEmpty(), host, hosts?.hosts.orEmpty()),
                    { saved ->
                        // A saved credential without an RDP password can't authorize RDP; keep the
                        // dialog up instead of dismissing into a no-op.
                        val password = saved.toRdpPassword()
                        if (password != null) {
                            pendingRdpHost = null
                            openRdpWith(state, sessions, windowInfo, displayScale, hosts, host, password)
                        }
                    },
                )
            }

            // Production-host confirmation before connecting.
            prodConnect?.let { request ->
                ProdConnectDialog(request) { prodConnect = null }
            }
            // Production guard and pane sync bindings for the current sessions.
            ProdGuardSync(sessions, state.settings.confirmProductionWarnings)
            // Pane sync and the production command gate follow the current sessions and the active
            // tab.
            PaneSyncBinder(sessions)
            ProdCommandGate(sessions?.active)

            // Unresolvable jump chain — error dialog (not silently direct).
            jumpProblem?.let { problem -> JumpErrorDialog(problem) { jumpProblem = null } }

            // Snippet run dialog.
            snippets?.let { snippetsModel -> SnippetRunDialog(snippetsModel) }

            // Runbook start dialog and pause announcements; the callback switches to the runbook view.
            val runSessions = LocalSessions.current
            // The runbook start dialog and pause announcements appear only when a runner is
            // provided.
            LocalRunbookRunner.current?.let { runner ->
                RunbookPauseAnnouncer(runner)
                RunbookStartDialog(runner) { runSessions?.activeView = SessionView.Runbook }
            }

            // Delete-host confirmation.
            val hostsController = LocalHosts.current
            state.pendingDeleteHost?.let { host ->
                DesktopDeleteHostDialog(
                    host,
                    { state.dismissDeleteHost() },
                    {
                        // Deletion happens before the dialog is dismissed. With no hosts
                        // controller, confirming only dismisses.
                        hostsController?.delete(host.id)
                        state.dismissDeleteHost()
                    },
                )
            }

            // Create/rename/delete dialogs for sidebar groups.
            when (val dialog = state.groupDialog) {
                is GroupDialog.Create -> GroupNameDialog(
                    "",
                    { state.dismissGroupDialog() },
                    { name ->
                        state.addCustomGroup(name, dialog.section)
                        state.dismissGroupDialog()
                    },
                    null,
                )
                is GroupDialog.Rename -> GroupNameDialog(
                    dialog.name,
                    { state.dismissGroupDialog() },
                    { newName ->
                        hostsController?.renameGroup(dialog.name, newName)
                        // The rename is applied to the host data and to the state's custom groups,
                        // so the hosts and the sidebar keep the same group name.
                        state.renameGroupName(dialog.name, newName)
                        state.dismissGroupDialog()
                    },
                    {
                        // Deleting follows the same pattern: remove the group from the hosts, then
                        // from the state's custom groups.
                        hostsController?.deleteGroup(dialog.name)
                        state.removeCustomGroup(dialog.name)
                        state.dismissGroupDialog()
                    },
                )
                null -> {}
            }

            // Confirm before closing a session or a pane.
            PendingCloseDialog(sessions, state.pendingClose) { state.dismissClose() }

            // Confirm before connecting a host into an occupied pane, replacing its session.
            state.pendingPaneConnect?.let { pc ->
                val pane = sessions?.tab(pc.tabId)?.pane(pc.paneId)
                // Same name fallback as for closing a pane.
                val paneName = (pane?.let { p -> p.displayTitle.ifBlank { p.subtitle } } ?: "")
                    .ifBlank { stringResource(Res.string.shell_this_session) }
                // Commit through the provided LocalConnectPane callback.
                val connectPane = LocalConnectPane.current
                // Confirming goes through the provided connect-pane callback, so the replacement
                // still passes the production gate, credential resolution and jump-chain
                // resolution, just like a direct pane connect.
                ConfirmActionDialog(
                    stringResource(Res.string.shell_replace_pane_title, rowLabel(pc.host)),
                    stringResource(Res.string.shell_close_pane_message, paneName),
                    stringResource(Res.string.shell_connect),
                    { connectPane(pc.host, pc.paneId); state.dismissPaneConnect() },
                    { state.dismissPaneConnect() },
                )
            }
        }
    }
}

// Opens the target right away when its auth resolves from saved credentials,
// otherwise hands it over for a password prompt.
private fun connectOrAsk(
    credentials: CredentialManagerController?, sessions: SessionsController?, state: DesktopDesignState, hosts: HostManagerController?,
    onProblem: (JumpChainProblem?) -> Unit, onNeedsPassword: (PendingAuth) -> Unit, target: PendingAuth,
) {
    // An auth that resolves opens the session at once, while NeedsPassword hands the same target
    // to the caller's prompt.
    when (val resolution = resolveHostAuth(target.host, credentials)) {
        is HostAuthResolution.Resolved -> openResolved(sessions, state, hosts, credentials, onProblem, target, resolution.auth)
        HostAuthResolution.NeedsPassword -> onNeedsPassword(target)
    }
}

// Resolve the host's jump chain and open the session for the target.
// An unresolvable chain is reported, never turned into a connection without the bastion.
private fun openResolved(
    sessions: SessionsController?, state: DesktopDesignState, hosts: HostManagerController?, credentials: CredentialManagerController?,
    onProblem: (JumpChainProblem?) -> Unit, target: PendingAuth, auth: SshAuth,
) {
    // Jump hosts are looked up by id and their credentials resolved through the vault. With no
    // hosts or credentials controller, those lookups yield null.
    when (val res = resolveJumpChain(
        target.host,
        { id -> hosts?.find(id) },
        { credentialId -> credentials?.useForConnect(credentialId) },
    )) {
        is JumpChainResolution.Unavailable -> onProblem(res.problem)
        is JumpChainResolution.Resolved -> {
            // The resolved jump chain is passed into whichever session the target asks for: a new
            // tab, a pane, or a tab that then runs a snippet.
            val jump = res.jump
            when (target) {
                is PendingAuth.NewTab ->
                    openHostSession(sessions, state, target.host, auth, jump)
                is PendingAuth.Pane ->
                    openPaneSession(sessions, state, target.tabId, target.paneId, target.host, auth, jump)
                // The snippet line is sent into the new tab once its terminal is connected.
                is PendingAuth.Snippet ->
                    openHostSession(sessions, state, target.host, auth, jump) {
                        it.send(target.line)
                    }
            }
        }
    }
}

// Open a new RDP tab for the host, with a viewport from this window's container size
// and the current display density.
private fun openRdpWith(
    state: DesktopDesignState,
    sessions: SessionsController?,
    windowInfo: WindowInfo,
    displayScale: Float,
    hosts: HostManagerController?,
    host: Host,
    password: String,
) {
    // The host is recorded as recent, and the remote-desktops section is shown, even when there is
    // no session controller to open the tab.
    state.recordRecentHost(host.id)
    if (sessions != null) {
        // The viewport is built from the window's container size and the display density captured
        // when the connect callback was created.
        val viewport = RemoteViewport(windowInfo.containerSize, displayScale)
        sessions.openRdp(
            host.id, rowLabel(host), connectionSubtitle(host),
            host.toRdpRequest(password, viewport, "Garrinor", IntSize(1920, 1080)),
            host.vncResizeToWindow,
            { on -> hosts?.setVncResizeToWindow(host.id, on) },
            host.vncQuality,
            { q -> hosts?.setVncQuality(host.id, q) },
            host.remoteClipboard,
        )
    }
    state.showSection(HostSection.RemoteDesktops)
}
