/*
 * Mobile app chrome: MobileChrome sends every connect request through one lambda that picks a path
 * by connection type. RDP and VNC use a saved credential when there is one, or else queue a
 * password sheet; SSH either resumes the host's live tab or resolves the jump chain and opens a
 * new session. Each pending prompt lives in a remembered state that, when non-null, draws its
 * sheet or dialog over the layout and blocks back navigation. The connect, SFTP and show-terminal
 * callbacks reach descendants through CompositionLocals. The body stacks the route pane or tab
 * pane, the tab bar and all overlays in one Box.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.isRdp
import app.garrinor.shared.ssh.isVnc
import app.garrinor.shared.ssh.usesSshAuth
import app.garrinor.shared.vnc.VncAuth
import app.garrinor.ui.ai.AiAssistantController
import app.garrinor.ui.app.LocalConnectHost
import app.garrinor.ui.app.LocalCredentials
import app.garrinor.ui.app.LocalHostTrust
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalKeyboardInteractive
import app.garrinor.ui.app.LocalOpenSftp
import app.garrinor.ui.app.LocalRunbookRunner
import app.garrinor.ui.app.LocalSessions
import app.garrinor.ui.app.LocalShowTerminal
import app.garrinor.ui.app.LocalSync
import app.garrinor.ui.app.LocalSnippets
import app.garrinor.ui.app.MobileBackAction
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.app.MobileRoute
import app.garrinor.ui.app.MobileTab
import app.garrinor.ui.app.mobileBackAction
import app.garrinor.ui.app.mobileSessionFullBleed
import app.garrinor.ui.app.mobileTabBarUnderRoute
import app.garrinor.ui.connection.JumpChainProblem
import app.garrinor.ui.connection.JumpChainResolution
import app.garrinor.ui.connection.connectionSubtitle
import app.garrinor.ui.connection.connectableSecrets
import app.garrinor.ui.connection.resolveJumpChain
import app.garrinor.ui.connection.toRdpPassword
import app.garrinor.ui.connection.toSshAuth
import app.garrinor.ui.connection.toTarget
import app.garrinor.ui.connection.toVncAuth
import app.garrinor.ui.connection.JumpErrorDialog
import app.garrinor.ui.connection.KeyboardInteractiveHost
import app.garrinor.ui.design.NoticeDialog
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_ai_dismiss
import app.garrinor.ui.generated.resources.term_player_invalid
import app.garrinor.ui.generated.resources.term_player_title
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.host.ProdCommandGate
import app.garrinor.ui.host.ProdConnectDialog
import app.garrinor.ui.host.ProdConnectRequest
import app.garrinor.ui.host.ProdGuardSync
import app.garrinor.ui.host.isProdHost
import app.garrinor.ui.host.rowLabel
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.nav.PlatformBackHandler
import app.garrinor.ui.remote.RemoteViewport
import app.garrinor.ui.runbook.RunbookPauseAnnouncer
import app.garrinor.ui.runbook.RunbookRunPanel
import app.garrinor.ui.runbook.RunbookStartDialog
import app.garrinor.ui.runbook.runInActiveTab
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.snippet.SnippetRunDialog
import app.garrinor.ui.terminal.CastPlayerOverlay
import app.garrinor.ui.trust.HostTrustHost
import app.garrinor.ui.update.UpdateNoticeController

/**
 * Mobile chrome: owns the connect path (connect / SFTP / terminal CompositionLocals,
 * auth sheets, production and jump-chain dialogs) and arranges mobile navigation —
 * bottom tabs + a pushed full-screen route.
 */
@Composable
fun MobileChrome(
    state: MobileDesignState,
    onLock: (() -> Unit)?,
    sessions: SessionsController?,
    credentials: CredentialManagerController?,
    onVaultUnlocked: () -> Unit,
    ai: AiAssistantController?,
    updates: UpdateNoticeController?,
) {
    // Viewport metrics for the remote-desktop request.
    val windowInfo = LocalWindowInfo.current
    // Density and the window's container size are read on each recomposition, so an RDP request
    // built later in a callback gets the values from the last composition.
    val displayScale = LocalDensity.current.density

    // Vault unlocked: notify and reload the controllers that depend on it.
    val sync = LocalSync.current
    // Keyed on the credentials controller: this runs on the first composition and again whenever a
    // different controller instance is passed, cancelling any run still in progress.
    // onVaultUnlocked is called before sync resumes and before the credentials, AI and update
    // controllers reload.
    LaunchedEffect(credentials) {
        onVaultUnlocked()
        // The chrome mounts on unlock: sync, paused by the lock, signs in again.
        sync?.resumeAfterUnlock()
        credentials?.reload()
        ai?.refresh()
        updates?.refresh()
    }

    // Pending auth prompts and dialogs.
    val pending = remember { mutableStateOf<PendingConnect?>(null) }
    // Each of these holders shows its sheet or dialog below while non-null, and clearing it hides
    // that sheet or dialog; remember keeps them only while MobileChrome stays in the composition.
    val pendingVnc = remember { mutableStateOf<Host?>(null) }
    val pendingRdp = remember { mutableStateOf<Host?>(null) }
    val prodConnect = remember { mutableStateOf<ProdConnectRequest?>(null) }
    val jumpProblem = remember { mutableStateOf<JumpChainProblem?>(null) }
    // May be null; every use goes through a safe call, so host lookups and VNC setting writes
    // become no-ops without a host manager.
    val hostManager = LocalHosts.current

    // Unified entry: all connection types converge here. VNC / RDP open their native
    // surface or ask for a secret; SSH opens a terminal or SFTP by `dest`.
    val connect: (Host, MobileConnectDest) -> Unit = { host, dest ->
        val existing = sessions?.tabs?.lastOrNull { it.focusedPane.hostId == host.id }
        val connectState = existing?.focusedPane?.controller?.uiState
        val action = mobileConnectAction(connectState)
        val liveId = existing?.id
        // Production hosts confirm before any connect side effect.
        val requiresConfirm = mobileProdConfirmNeeded(
            isProdHost(host),
            host.connectionType.isVnc,
            action,
        )
        val proceed: () -> Unit = {
            if (host.connectionType.isRdp) {
                // Use the saved credential's password when present; a host without a
                // username opens its editor, otherwise ask for a password.
                val rdpCred = credentials?.useForConnect(host.credentialId)?.toRdpPassword()
                // The existing-tab lookup above takes the last tab in list order whose focused
                // pane shows this host; with tabs [a(h1), b(h2), c(h1)], c is picked. rdpCred is
                // null when there is no credentials controller or when either call returns null.
                if (rdpCred != null) {
                    // The viewport is built from the window size and density at the moment of the
                    // call, not when the host was saved.
                    openMobileRdp(sessions, state, hostManager, host, mobileRdpRequest(
                        host, rdpCred, RemoteViewport(windowInfo.containerSize, displayScale),
                    ))
                } else if (host.username.isBlank()) {
                    // isBlank also treats a whitespace-only username as missing, so such a host
                    // goes to its editor rather than to a password prompt.
                    state.openEditConn(host)
                } else {
                    // Setting this shows the RDP password sheet further down; the sheet finishes
                    // the connect itself.
                    pendingRdp.value = host
                }
            } else if (host.connectionType.isVnc) {
                // Use the saved credential when present, otherwise ask for a password.
                val vncCred = credentials?.useForConnect(host.credentialId)
                if (vncCred != null) {
                    // The resize and quality callbacks write changes back to the host through the
                    // host manager, so the next connect starts from the last choice.
                    sessions?.openVnc(
                        host.id, rowLabel(host),
                        connectionSubtitle(host), host.toTarget(), vncCred.toVncAuth(),
                        host.vncResizeToWindow,
                        { on -> hostManager?.setVncResizeToWindow(host.id, on) },
                        host.vncQuality,
                        { q -> hostManager?.setVncQuality(host.id, q) },
                    )
                    // The VNC route is pushed only when a sessions controller exists, because
                    // openVnc above was skipped otherwise.
                    if (sessions != null) state.push(MobileRoute.Vnc)
                } else {
                    // Without a saved credential the VNC sheet asks for a password; an empty entry
                    // there becomes VncAuth.None.
                    pendingVnc.value = host
                }
            } else {
                // SSH: Resume switches to the host's live tab; OpenFresh starts a new session.
                val liveTab = liveId?.let { sessions?.tab(it) }
                // The action comes from the focused pane's UI state of the matched tab; the second
                // argument reports whether that tab id still resolves, so a tab closed in the
                // meantime can change the outcome.
                when (mobileResolvedAction(action, liveTab != null)) {
                    MobileConnectAction.Resume -> {
                        // The null check repeats because Resume may be chosen even when the live
                        // tab no longer resolves; in that case only navigation happens.
                        if (liveTab != null) sessions?.activate(liveTab.id)
                        // The destination decides whether the user lands on the terminal or the
                        // files view.
                        navigateAfterConnect(state, dest)
                    }
                    // The old tab is closed here, before jump resolution, so each outcome below
                    // leaves no stale tab behind.
                    MobileConnectAction.OpenFresh -> {
                        // Retire the live tab before any early-return branch, so a missing
                        // credential / unavailable chain doesn't leave a stale tab focused.
                        if (liveTab != null) sessions?.close(liveTab.id)
                        // Jump hosts are looked up by id through the host manager and their
                        // credentials through the credentials controller. An Unavailable result
                        // stores its problem, which shows the jump error dialog at the bottom.
                        when (val jump = resolveJumpChain(host, { id -> hostManager?.find(id) }, { id -> credentials?.useForConnect(id) })) {
                            is JumpChainResolution.Unavailable -> jumpProblem.value = jump.problem
                            is JumpChainResolution.Resolved -> {
                                // This is looked up even for types that skip SSH auth, where the
                                // value goes unused.
                                val usable = credentials?.useForConnect(host.credentialId)
                                // Connection types without SSH auth open directly with a placeholder auth.
                                if (!host.connectionType.usesSshAuth) {
                                    // The empty password only fills the auth parameter; these
                                    // connection types do not authenticate over SSH.
                                    openMobileSession(sessions, state, host, SshAuth.Password(""), jump.jump, dest)
                                } else if (usable != null) {
                                    openMobileSession(sessions, state, host, usable.toSshAuth(), jump.jump, dest)
                                } else {
                                    // The pending record keeps the resolved jump and the
                                    // destination, so the sheet completes the same connect without
                                    // resolving the chain again.
                                    pending.value = PendingConnect(host, dest, jump.jump)
                                }
                            }
                        }
                    }
                }
            }
        }
        if (requiresConfirm) {
            // Nothing in proceed runs yet; the dialog holds it as onConfirm, and dismissing it
            // drops the request.
            prodConnect.value = ProdConnectRequest(host, onConfirm = proceed)
        } else {
            // Hosts that need no confirmation connect at once.
            proceed()
        }
    }

    // Both wrappers share the connect path and differ only in the destination they pass.
    val connectHost: (Host) -> Unit = { connect(it, MobileConnectDest.Terminal) }
    val openSftp: (Host) -> Unit = { connect(it, MobileConnectDest.Files) }
    // Navigates to the terminal without starting or resuming a connection.
    val showTerminal: () -> Unit = { navigateAfterConnect(state, MobileConnectDest.Terminal) }

    // Descendants read these callbacks and the credentials controller, which may be null, from the
    // composition.
    CompositionLocalProvider(
        LocalConnectHost provides connectHost,
        LocalOpenSftp provides openSftp,
        LocalShowTerminal provides showTerminal,
        LocalCredentials provides credentials,
    ) {
        // While the SSH, VNC or RDP auth sheet, a new-connection or import sheet, a group rename or a
        // modal is open, the back handler stays disabled and leaves back to that overlay.
        val overlayBlocking = pending.value != null || pendingVnc.value != null || pendingRdp.value != null || state.sheetNewConn || state.renamingGroup != null || state.modalOpen || state.sshImport != null || state.rdpImport != null
        // Any open overlay turns back handling off here, so the back press reaches that overlay
        // rather than popping a route or switching tabs.
        val backAction = if (overlayBlocking) null else mobileBackAction(state.route, state.tab)
        // The handler is enabled only when there is an action to perform.
        PlatformBackHandler(backAction != null) {
            when (backAction) { // null = nothing to go back to
                MobileBackAction.PopRoute -> state.pop()
                MobileBackAction.GoHome -> state.select(MobileTab.Hosts)
                // Needed for an exhaustive when over the nullable action; the handler is disabled
                // whenever the action is null.
                null -> Unit
            }
        }

        // Keyboard visibility from the IME inset.
        val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

        // Full-bleed session routes skip the system-bar inset; everything else keeps it.
        val fullBleed = mobileSessionFullBleed(state.hideSessionSystemBars, state.route)
        // safeDrawing insets the whole chrome away from the system bars and cutouts unless the
        // session route is full-bleed.
        val chromePadding = if (fullBleed) Modifier else Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
        Box(modifier = Modifier.fillMaxSize().then(chromePadding), contentAlignment = Alignment.TopStart) {
            val route = state.route
            // Tabs move under a pushed route when the route allows it.
            val tabsUnderRoute = mobileTabBarUnderRoute(route, state.modalOpen, keyboardVisible)
            Column(modifier = Modifier.fillMaxSize()) {
                // weight(1f) gives the pane all height the Column's tab bar leaves over.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // A pushed route replaces the tab pane entirely; the tab pane returns once the
                    // route is popped.
                    if (route != null) MobileRoutePane(state, route) else MobileTabPane(state, onLock)
                }
                // This bar sits in the layout flow below the pane, unlike the overlaid one further
                // down.
                if (tabsUnderRoute) MobileTabBar(state)
            }
            // Overlaid tab bar, hidden while the keyboard is up.
            if (state.showTabs && !keyboardVisible) {
                // This overlaid bar floats over content at the bottom edge and is hidden while the
                // IME inset is non-zero.
                MobileTabBar(state, Modifier.align(Alignment.BottomCenter))
            }
            // The sheets below are drawn after the panes, so they layer above them in the Box.
            if (state.sheetNewConn) MobileNewConnectionSheet(state)
            state.sshImport?.let { MobileSshImportSheet(state, it) }
            state.rdpImport?.let { MobileRdpImportSheet(state, it) }
            // The snippet dialog is composed only when a snippets provider exists.
            LocalSnippets.current?.let { SnippetRunDialog(it) }
            // Runbook panel for a run in the active tab, plus the start and pause prompts.
            LocalRunbookRunner.current?.let { runner ->
                val activeRun = runInActiveTab(runner, LocalSessions.current)
                // The run panel appears only for a run tied to the active session tab.
                if (activeRun != null) {
                    // Aligned to the bottom and lifted by 120 dp of bottom padding.
                    RunbookRunPanel(runner, activeRun, Modifier.align(Alignment.BottomCenter).padding(bottom = 120.dp))
                }
                // The start and pause prompts are composed whenever a runner exists, even with no
                // run in the active tab.
                RunbookStartDialog(runner)
                RunbookPauseAnnouncer(runner)
            }
            // Recorded cast playback.
            state.castRecording?.let { CastPlayerOverlay(it, remember(state) { state::closeCast }) }
            // The notice uses remember(state) so its dismiss callback keeps the same identity
            // across recompositions while state is unchanged.
            if (state.castInvalid) {
                NoticeDialog(
                    stringResource(Res.string.term_player_title),
                    stringResource(Res.string.term_player_invalid),
                    stringResource(Res.string.term_ai_dismiss),
                    remember(state) { state::dismissCastInvalid },
                )
            }
            // Group rename / delete sheet.
            state.renamingGroup?.let { groupName ->
                val hosts = LocalHosts.current
                // Rename and delete callbacks are remembered per hosts, group name and state, so a
                // different group gets fresh lambdas.
                MobileGroupRenameDialog(
                    groupName = groupName,
                    onDismiss = remember(state) { state::dismissRenameGroup },
                    onRename = remember(hosts, groupName, state) {
                        { newName: String ->
                            hosts?.renameGroup(groupName, newName)
                            // The host store is changed first, then the UI state learns the new
                            // name, and only then the dialog closes.
                            state.onGroupRenamed(groupName, newName)
                            state.dismissRenameGroup()
                        }
                    },
                    onDelete = remember(hosts, groupName, state) {
                        {
                            hosts?.deleteGroup(groupName)
                            // Same order as rename: delete in the store, update state, then
                            // dismiss.
                            state.onGroupDeleted(groupName)
                            state.dismissRenameGroup()
                        }
                    },
                )
            }
            // Keyboard-interactive prompts (2FA/OTP).
            KeyboardInteractiveHost(LocalKeyboardInteractive.current)
            // Host-key trust prompt.
            HostTrustHost(LocalHostTrust.current)
            // SSH auth sheet (serves both connectHost and openSftp).
            pending.value?.let { p ->
                val secrets = connectableSecrets(credentials?.credentials.orEmpty(), p.host, hostManager?.hosts.orEmpty())
                // Both callbacks clear the pending record before opening the session, so the sheet
                // leaves the composition and back handling returns.
                MobilePasswordSheet(
                    p.host,
                    onDismiss = { pending.value = null },
                    onConnect = { password ->
                        pending.value = null
                        openMobileSession(sessions, state, p.host, SshAuth.Password(password), p.jump, p.dest)
                    },
                    usablePrivateKeys = secrets,
                    onUseCredential = { c ->
                        pending.value = null
                        openMobileSession(sessions, state, p.host, c.toSshAuth(), p.jump, p.dest)
                    },
                )
            }
            // VNC auth sheet. An empty password = no auth (`VncAuth.None`).
            pendingVnc.value?.let { p ->
                val secrets = connectableSecrets(credentials?.credentials.orEmpty(), p, hostManager?.hosts.orEmpty())
                // The host itself is the pending value here, so the sheet and openMobileVnc get it
                // directly.
                MobilePasswordSheet(
                    p,
                    onDismiss = { pendingVnc.value = null },
                    onConnect = { password ->
                        pendingVnc.value = null
                        openMobileVnc(sessions, state, hostManager, p, if (password.isEmpty()) VncAuth.None else VncAuth.Password(password))
                    },
                    usablePrivateKeys = secrets,
                    onUseCredential = { c ->
                        pendingVnc.value = null
                        openMobileVnc(sessions, state, hostManager, p, c.toVncAuth())
                    },
                )
            }
            // RDP auth sheet; a saved credential is used only if it yields a password.
            pendingRdp.value?.let { p ->
                val secrets = connectableSecrets(credentials?.credentials.orEmpty(), p, hostManager?.hosts.orEmpty())
                // The password entered is passed as is; an empty string is not turned into "no
                // auth" as it is for VNC.
                MobilePasswordSheet(
                    p,
                    onDismiss = { pendingRdp.value = null },
                    onConnect = { password ->
                        pendingRdp.value = null
                        openMobileRdp(sessions, state, hostManager, p, mobileRdpRequest(
                            p, password, RemoteViewport(windowInfo.containerSize, displayScale),
                        ))
                    },
                    usablePrivateKeys = secrets,
                    onUseCredential = { c ->
                        c.toRdpPassword()?.let { password ->
                            pendingRdp.value = null
                            // Reached only when the chosen credential yields a password; otherwise
                            // the sheet stays open and the pending host is kept.
                            openMobileRdp(sessions, state, hostManager, p, mobileRdpRequest(
                                p, password, RemoteViewport(windowInfo.containerSize, displayScale),
                            ))
                        }
                    },
                )
            }
            // Production guard: the connect confirmation plus the session-wide sync and command gate.
            prodConnect.value?.let { req -> ProdConnectDialog(req, { prodConnect.value = null }) }
            // Runs on every composition regardless of any open dialog, tied to the sessions
            // controller and the confirm-warnings setting.
            ProdGuardSync(sessions, state.confirmProductionWarnings)
            // Gates commands for the currently active session, or receives null when there is no
            // sessions controller.
            ProdCommandGate(sessions?.active)
            // Unresolvable jump chain → named-reason alert.
            jumpProblem.value?.let { p -> JumpErrorDialog(p, { jumpProblem.value = null }) }
        }
    }
}
