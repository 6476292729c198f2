/*
 * Lays out the desktop workspace as a row. Its main box shows the host list, the terminal tabs,
 * files, snippets, runbooks, trash or another view, chosen from the design state. The assistant
 * panel sits at the right of the row while that overlay is open. Collaborators such as sessions,
 * hosts, snippets, runbooks and the AI come from composition locals, and any of them may be null.
 * In that case the matching area shows an empty message or nothing at all. Snippet and assistant
 * commands go into the terminal of the focused pane in the tab in front, and only while that pane
 * is connected.
 */
package app.garrinor.ui.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.ai.AiPolicy
import app.garrinor.shared.ai.AiPolicyDecision
import app.garrinor.ui.ai.AssistantCommandActions
import app.garrinor.ui.ai.AssistantPanel
import app.garrinor.ui.ai.copyOrRefuse
import app.garrinor.ui.app.AppOverlay
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.app.DesktopView
import app.garrinor.ui.app.GroupDialog
import app.garrinor.ui.app.LocalAi
import app.garrinor.ui.app.LocalConnectPane
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalRunbookHistory
import app.garrinor.ui.app.LocalRunbookRunner
import app.garrinor.ui.app.LocalRunbooks
import app.garrinor.ui.app.LocalSessions
import app.garrinor.ui.app.LocalSnippets
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.VLine
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.shell_files_no_session
import app.garrinor.ui.generated.resources.shell_no_sessions
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.host.HostList
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.host.HostSection
import app.garrinor.ui.host.rowLabel
import app.garrinor.ui.files.FilesView
import app.garrinor.ui.metrics.HostMonitorDialog
import app.garrinor.ui.runbook.RunbookView
import app.garrinor.ui.runbook.runInActiveTab
import app.garrinor.ui.session.SessionView
import app.garrinor.ui.session.SessionWorkspace
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.settings.TrashSection
import app.garrinor.ui.snippet.SnippetPanel
import app.garrinor.ui.terminal.TerminalScreenState
import app.garrinor.ui.terminal.ToolbarAction
import app.garrinor.ui.terminal.importRdpFile
import app.garrinor.ui.terminal.importSshConfig
import app.garrinor.ui.terminal.systemClipboard
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.vault.VaultView
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Viewport draws these three views through these values, so whatever lambda is held here is what
 * appears for each choice.
 */
internal val viewportTunnelsView: @Composable () -> Unit = { app.garrinor.ui.tunnel.TunnelsView() }
internal val viewportKnownHostsView: @Composable () -> Unit = { app.garrinor.ui.known.KnownHostsView() }
internal val viewportTeamsView: @Composable () -> Unit = { app.garrinor.ui.teams.TeamsView() }

/** The live terminal of the tab in front's focused pane, if it is connected. */
private fun SessionsController?.liveTerminal(): TerminalScreenState? =
    (this?.active?.controller?.uiState as? ConnectionUiState.Connected)?.terminal

/** The live terminal the assistant may run into: none when its host's AI policy (strict without a saved host) is Off. */
internal fun SessionsController?.assistantTerminal(hosts: HostManagerController?): TerminalScreenState? = liveTerminal()?.takeIf {
    // A null at any step of the chain ends in Strict: no controller, no focused pane, no host id,
    // no manager, or the host not found. takeIf keeps the terminal only when that decision's
    // aiEnabled is true; otherwise the assistant gets null.
    AiPolicyDecision.of(this?.active?.focusedPane?.hostId?.let { hosts?.find(it) }?.aiPolicy ?: AiPolicy.Strict).aiEnabled
}

/** The workspace: the host section or view in front of it, and the assistant over it when open. */
@Composable
internal fun Viewport(state: DesktopDesignState) {
    // Read once and passed down, so every branch and the assistant see the same sessions
    // controller, which may be null.
    val sessions = LocalSessions.current
    Row(Modifier.fillMaxSize().background(Garrinor.colors.bg)) {
        // Weight 1 gives the chosen view all the width the assistant side does not take.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            when (state.view) {
                // With no view picked, the host section decides. Terminal shows the tabs.
                // RemoteDesktops shows the tabs only while a remote desktop is active, and the
                // host list otherwise. Connections always shows the host list.
                null -> when (state.hostSection) {
                    HostSection.Terminal -> TerminalWorkspace(state, sessions)
                    HostSection.RemoteDesktops ->
                        if (sessions?.activeDesktop != null) TerminalWorkspace(state, sessions) else HostsView(state)
                    HostSection.Connections -> HostsView(state)
                }
                DesktopView.Terminal -> TerminalWorkspace(state, sessions)
                // Files works against the tab in front's controller; with no tab it gets null and
                // shows the no-session message.
                DesktopView.Files -> FilesViewport(sessions?.active?.controller)
                DesktopView.Tunnels -> viewportTunnelsView()
                DesktopView.KnownHosts -> viewportKnownHostsView()
                DesktopView.Teams -> viewportTeamsView()
                DesktopView.Vault -> VaultView()
                // With no snippet manager in the composition, this view draws nothing.
                DesktopView.Snippets -> LocalSnippets.current?.let { manager ->
                    SnippetPanel(manager, { entry ->
                        val terminal = sessions.liveTerminal() ?: return@SnippetPanel
                        // Passes the terminal's recording flag as it is at click time, and its
                        // guarded input sender as the output target.
                        manager.run(entry.id, terminal.recording, true, terminal::sendUserInputGuarded)
                    }, Modifier.fillMaxSize())
                }
                DesktopView.Runbooks -> RunbooksViewport(sessions)
                DesktopView.Trash -> Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState())) { TrashSection() }
            }
        }
        // The assistant sits beside the view, not over it, and only while it is the current app
        // overlay.
        if (state.appOverlay == AppOverlay.Assistant) AssistantSide(state, sessions)
    }
}

@Composable
private fun HostsView(state: DesktopDesignState) {
    // Imports run in a scope tied to this composable, so leaving the host list cancels any import
    // still running.
    val scope = rememberCoroutineScope()
    // The new-host modal is opened for the same section the list is showing.
    val section = state.hostSection
    HostList(
        section,
        state.recentHostIds,
        { state.openNewModal(section) },
        state::openEditModal,
        state::openDuplicateModal,
        state::requestDeleteHost,
        Modifier.fillMaxSize(),
        onGroup = { state.groupDialog = GroupDialog.Rename(it) },
        onImportSshConfig = { scope.launch { importSshConfig(state) } },
        onImportRdpFile = { scope.launch { importRdpFile(state) } },
        collapse = state,
    )
}

@Composable
private fun TerminalWorkspace(state: DesktopDesignState, sessions: SessionsController?) {
    // With no sessions controller or no open tabs, a centred empty-state message is all that is
    // drawn.
    if (sessions == null || sessions.tabs.isEmpty()) {
        return Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Txt(stringResource(Res.string.shell_no_sessions), color = Garrinor.colors.faint)
        }
    }
    val runner = LocalRunbookRunner.current
    // While the active view is Runbook, the runbook view replaces the whole workspace, and its
    // close button switches back to Terminal. With no runner, the terminal workspace shows
    // instead.
    if (sessions.activeView == SessionView.Runbook && runner != null) {
        return Box(Modifier.fillMaxSize()) {
            RunbookView(runner, runInActiveTab(runner, sessions), LocalRunbooks.current, LocalRunbookHistory.current, Modifier.fillMaxSize())
            IconBtn("close", { sessions.activeView = SessionView.Terminal }, Modifier.align(Alignment.TopEnd), tooltip = stringResource(Res.string.shell_tip_close))
        }
    }
    val scope = rememberCoroutineScope()
    // Holds the controller whose monitor dialog is open, or null when no dialog is open. Being
    // remembered, it survives recomposition.
    var monitor by remember { mutableStateOf<ConnectionController?>(null) }
    SessionWorkspace(
        sessions,
        onRequestClose = state::requestClose,
        onToolbarAction = { action ->
            val pane = sessions.active?.focusedPane
            when (action) {
                ToolbarAction.Play -> state.requestCastOpen()
                // Record works as a toggle. A recording terminal stops; otherwise recording starts
                // under the pane's title and the notice shows what startRecording returns. Nothing
                // happens when the pane has no live terminal.
                ToolbarAction.Record -> pane?.liveTerminal?.let { terminal ->
                    scope.launch {
                        if (terminal.recording) terminal.stopRecording()
                        else state.showRecordingNotice(terminal.startRecording(pane.displayTitle))
                    }
                }
                ToolbarAction.Files -> state.showView(DesktopView.Files)
                ToolbarAction.Snippets -> state.showView(DesktopView.Snippets)
                // Captures the pane's controller at click time, so the dialog keeps showing that
                // controller even if focus moves.
                ToolbarAction.Monitor -> monitor = pane?.controller
                // Runbook and Share are not acted on from this toolbar.
                ToolbarAction.Runbook, ToolbarAction.Share -> Unit
            }
        },
        onNewTab = { state.showSection(HostSection.Connections) },
        onBroadcast = state::openBroadcast,
        blankPane = { _, pane -> BlankPaneHosts(pane.id) },
    )
    // Dismissing sets the state back to null, which removes the dialog on the next recomposition.
    monitor?.let { HostMonitorDialog(it) { monitor = null } }
}

// A split-off pane offers the saved hosts to connect into it.
@Composable
private fun BlankPaneHosts(paneId: String) {
    // Clicking a host hands it and this pane's id to the connector from the composition.
    val connect = LocalConnectPane.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        // With no host manager, the list is empty and only a blank scrolling column shows.
        LocalHosts.current?.hosts.orEmpty().forEach { host ->
            Txt(
                rowLabel(host),
                Modifier.fillMaxWidth().clickable { connect(host, paneId) }.padding(8.dp),
                color = Garrinor.colors.text,
                fontSize = 12.5.sp,
            )
        }
    }
}

@Composable
private fun FilesViewport(controller: ConnectionController?) {
    // The block re-runs when the files value, the controller or its SFTP support changes, and
    // controller.files is the first value. openFiles runs only when SFTP is supported, and a
    // thrown failure becomes null. Example: a controller without SFTP first shows its files value,
    // then the block sets null and the no-session message appears.
    val coordinator by produceState(controller?.files, controller, controller?.supportsSftp) {
        value = controller?.takeIf { it.supportsSftp }?.let { runCatching { it.openFiles() }.getOrNull() }
    }
    val files = coordinator
    // A null controller and a null coordinator both end in the same no-session message.
    if (controller == null || files == null) {
        return Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Txt(stringResource(Res.string.shell_files_no_session), color = Garrinor.colors.faint)
        }
    }
    // The pending reveal request is passed in, and the view calls takeRevealRequest back on the
    // controller.
    FilesView(files, Modifier.fillMaxSize(), controller.revealRequest) { controller.takeRevealRequest() }
}

@Composable
private fun RunbooksViewport(sessions: SessionsController?) {
    // Without a runner in the composition, this view draws nothing.
    val runner = LocalRunbookRunner.current ?: return
    RunbookView(runner, runInActiveTab(runner, sessions), LocalRunbooks.current, LocalRunbookHistory.current, Modifier.fillMaxSize())
}

// The assistant beside the workspace: its commands go to the tab in front's terminal.
@Composable
private fun AssistantSide(state: DesktopDesignState, sessions: SessionsController?) {
    // Without an AI in the composition, neither the divider nor the panel is drawn.
    val ai = LocalAi.current ?: return
    // This is null when no terminal is connected or the host's policy turns AI off. The run and
    // edit actions then do nothing, and runnable is false.
    val terminal = sessions.assistantTerminal(LocalHosts.current)
    val clipboard = systemClipboard(LocalClipboard.current)
    val scope = rememberCoroutineScope()
    VLine()
    // run appends a carriage return so the command is submitted as with Enter. edit hands the text
    // to applyHistoryCommand with no carriage return. copy runs in a coroutine and passes along
    // whether the text was refused.
    AssistantPanel(
        ai,
        AssistantCommandActions(
            run = { terminal?.sendUserInputGuarded(it + "\r") },
            copy = { text, refused -> scope.launch { copyOrRefuse(clipboard, text, refused) } },
            edit = { terminal?.applyHistoryCommand(it) },
            runnable = terminal != null,
        ),
        Modifier.width(380.dp).fillMaxHeight(),
        state.assistantFocusRequested,
        state::consumeAssistantFocus,
        onClose = state::clearOverlay,
    )
}
