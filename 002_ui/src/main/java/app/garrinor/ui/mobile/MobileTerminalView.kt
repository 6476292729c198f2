/*
 * Renders the mobile terminal for the focused pane of the active session tab: a header, a session
 * strip, an optional keep-alive banner, and a body chosen by the pane's connection state. Sticky
 * Ctrl, the AI bar, the sheets and the overflow menu are driven by flags remembered per active
 * pane id, so switching panes resets them. The overflow menu clears its own flag and sets one
 * sheet flag, and each sheet draws in the outer Box above the Column. The tab closes either from
 * the Disconnect entry or from an effect that fires once the pane's session has exited cleanly.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.shared.ai.AiPolicy
import app.garrinor.shared.ai.AiPolicyDecision
import app.garrinor.shared.share.ShareFrame
import app.garrinor.ui.app.LocalAi
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalKeepAliveBridge
import app.garrinor.ui.app.LocalRunbookRunner
import app.garrinor.ui.app.LocalRunbooks
import app.garrinor.ui.app.LocalSessionShare
import app.garrinor.ui.app.LocalSessions
import app.garrinor.ui.app.LocalSnippets
import app.garrinor.ui.app.LocalTerminalHistory
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.app.MobileRoute
import app.garrinor.ui.app.MobileTab
import app.garrinor.ui.app.mobileTabBarUnderRoute
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.connection.connectionErrorText
import app.garrinor.ui.design.CloseWhenUnavailable
import app.garrinor.ui.design.NoticeDialog
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.keepalive_banner_setup
import app.garrinor.ui.generated.resources.keepalive_banner_warning
import app.garrinor.ui.generated.resources.lib_snippets_screen_title
import app.garrinor.ui.generated.resources.runbook_section
import app.garrinor.ui.generated.resources.share_session
import app.garrinor.ui.generated.resources.share_session_stop
import app.garrinor.ui.generated.resources.term_ai_dismiss
import app.garrinor.ui.generated.resources.term_broadcast_title
import app.garrinor.ui.generated.resources.term_connecting
import app.garrinor.ui.generated.resources.term_connection_failed
import app.garrinor.ui.generated.resources.term_disconnect
import app.garrinor.ui.generated.resources.term_mobile_open_host_connect
import app.garrinor.ui.generated.resources.term_mobile_title_fallback
import app.garrinor.ui.generated.resources.term_no_active_session
import app.garrinor.ui.generated.resources.term_palette_title
import app.garrinor.ui.generated.resources.term_record_start
import app.garrinor.ui.generated.resources.term_record_stop
import app.garrinor.ui.host.isProdHostId
import app.garrinor.ui.host.prodOutline
import app.garrinor.ui.host.rememberProductionLookup
import app.garrinor.ui.immersive.ImmersiveScreen
import app.garrinor.ui.runbook.runbookTarget
import app.garrinor.ui.session.broadcastTargets
import app.garrinor.ui.share.ShareSource
import app.garrinor.ui.share.ShareUiState
import app.garrinor.ui.share.shareableTeams
import app.garrinor.ui.share.viewersMayOnlyWatch
import app.garrinor.ui.terminal.LocalTerminalAppearance
import app.garrinor.ui.terminal.RecordingOutcome
import app.garrinor.ui.terminal.TerminalAutoFitControls
import app.garrinor.ui.terminal.TerminalScreen
import app.garrinor.ui.terminal.autoFitFloor
import app.garrinor.ui.terminal.filePathFromSelection
import app.garrinor.ui.terminal.recordingOutcomeMessage
import app.garrinor.ui.theme.Garrinor

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/** Escape control character. */
const val ESC = "\u001b"

/**
 * Reads navigation and settings from `state` (route, push/pop/select, system-bar and SFTP-path
 * settings, broadcast state) and everything else from composition locals, any of which may be
 * null.
 */
@Composable
fun MobileTerminalScreen(state: MobileDesignState) {
    val sessions = LocalSessions.current
    val tab = sessions?.active
    // `active` is null when there is no sessions provider, no active tab, or no focused pane, and
    // every later branch has to handle that.
    val active = tab?.focusedPane
    // Closes the active tab and leaves the terminal surface; null when no tab is active.
    val closeActiveTab = remember(tab?.id, sessions) {
        // Remembered on the tab id and the sessions holder, so the lambda always closes the tab
        // that is active now; when it is null the overflow menu never opens.
        tab?.let { t -> { sessions?.close(t.id); state.pop() } }
    }
    // Auto-close the terminal surface once a session exits cleanly (user `exit`).
    // A failed connect (cleanExit = false) keeps the error visible.
    val activeUi = active?.controller?.uiState
    // True only for a Disconnected state whose cleanExit is true; Connected, Error, Form,
    // Connecting or a missing controller all give false.
    val cleanlyExited = (activeUi as? ConnectionUiState.Disconnected)?.cleanExit == true
    // Keyed on the pane id and the flag, so the effect reruns when the flag turns true and pops
    // the route even when no tab is held.
    LaunchedEffect(active?.id, cleanlyExited) {
        if (cleanlyExited) {
            tab?.let { sessions?.close(it.id) }
            state.pop()
        }
    }

    // Sticky Ctrl: state lives here (not in the bar) so the translating IME transform reads it,
    // and keyed to the active pane so a held Ctrl never leaks across a session switch.
    var ctrlArmed by remember(active?.id) { mutableStateOf(false) }
    // Whether the AI command bar is toggled open; it resets to closed whenever the focused pane
    // changes.
    var aiOpen by remember(active?.id) { mutableStateOf(false) }
    // Remembered per pane so the keybar gets the same setter instance until the pane changes.
    val setCtrlArmed: (Boolean) -> Unit = remember(active?.id) { { ctrlArmed = it } }
    // `applyStickyCtrl` decides the bytes; the one side effect (one-shot disarm after input
    // that takes the Ctrl) lives here, at the call site.
    val imeTransform: (String) -> String = remember(active?.id) {
        { raw ->
            val out = applyStickyCtrl(ctrlArmed, raw)
            // The disarm runs after `out` has been computed with Ctrl still armed, so the input
            // that consumes the Ctrl is still sent with it; disarming first would send that input
            // without Ctrl.
            if (ctrlArmed && takesStickyCtrl(raw)) ctrlArmed = false
            out
        }
    }
    // The sheet and menu flags below are keyed to the pane id like the Ctrl state, so an open
    // sheet does not carry over to another session.
    var snippetsOpen by remember(active?.id) { mutableStateOf(false) }
    var runbookOpen by remember(active?.id) { mutableStateOf(false) }
    var menuOpen by remember(active?.id) { mutableStateOf(false) }
    var monitorOpen by remember(active?.id) { mutableStateOf(false) }
    val sessionShare = LocalSessionShare.current
    // Read on every composition; only its first entry is used, as the share target in the overflow
    // menu.
    val shareTeams = shareableTeams()
    // Outcome of a recording toggle from the overflow menu, shown in a notice until dismissed.
    var recordingNotice by remember(active?.id) { mutableStateOf<RecordingOutcome?>(null) }
    // Starting and stopping a recording run in this scope, because the menu's click handler is not
    // itself a coroutine.
    val recordScope = rememberCoroutineScope()
    // Unlike the other sheet flags this one has no pane key, so an open broadcast sheet stays open
    // across a pane switch.
    var broadcastOpen by remember { mutableStateOf(false) }
    var historyOpen by remember(active?.id) { mutableStateOf(false) }
    val snippets = LocalSnippets.current
    val runbooks = LocalRunbooks.current
    val runbookRunner = LocalRunbookRunner.current
    // Non-null only while the focused pane is Connected; it gates the history, snippet, runbook,
    // monitor, broadcast, share and record entries.
    val activeTerminal = (active?.controller?.uiState as? ConnectionUiState.Connected)?.terminal
    // Snippets need both a snippet library and a connected terminal to send to.
    val canRunSnippet = snippets != null && activeTerminal != null
    // Close the terminal sheets whenever there is no connected terminal to drive.
    CloseWhenUnavailable(activeTerminal != null) {
        // The menu and broadcast flags are not reset here; the menu entries check `activeTerminal`
        // themselves.
        snippetsOpen = false
        runbookOpen = false
        monitorOpen = false
        historyOpen = false
    }

    // System bars follow the user's hide-on-session setting.
    ImmersiveScreen(state.hideSessionSystemBars)

    // The route and the modal flag feed the tab-bar placement below, which the keybar uses to
    // decide whether to leave room.
    val route = state.route
    val modalOpen = state.modalOpen
    // Whether the tab bar sits under this route, given whether the keyboard is showing.
    val tabBarBelow = mobileTabBarUnderRoute(route, modalOpen, WindowInsets.ime.getBottom(density = LocalDensity.current) > 0)

    // The outline reflects whether the pane's host id counts as production; with no pane, null is
    // passed as the host id.
    Box(Modifier.fillMaxSize().background(Garrinor.colors.terminalBg).prodOutline(isProdHostId(active?.hostId)), contentAlignment = Alignment.TopStart) {
        // imePadding lifts the header, notices and keybar above the keyboard; the terminal
        // takes the remaining weight.
        Column(Modifier.fillMaxSize().imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Arguments in order: title with a resource fallback, subtitle or empty, connection
            // state, controller, back action, Files action, monitor action, menu action. The
            // monitor action is null when there is no connected terminal or the session is being
            // watched.
            MobileTerminalHeader(
                active?.displayTitle ?: stringResource(Res.string.term_mobile_title_fallback),
                active?.subtitle ?: "",
                active?.controller?.uiState,
                active?.controller,
                state::pop,
                // Files only for sessions that support SFTP.
                if (active?.controller?.supportsSftp == true) {
                    { state.push(MobileRoute.Files) }
                } else null,
                activeTerminal?.takeUnless { active?.controller?.isWatched == true }?.let { { monitorOpen = true } },
                { menuOpen = true },
            )

            // Session tab strip: tap activates a session, "+" returns to the Hosts tab.
            val stripTabs = sessions?.tabs.orEmpty()
            // Builds the strip from every open tab, not only panes, and marks the one whose id
            // matches the active id.
            val strip = mobileTerminalStrip(
                stripTabs.map { it.toSessionInfo() },
                sessions?.activeId,
            )
            // Activating a strip entry switches tabs by id; the add action switches to the Hosts
            // tab instead of pushing a route.
            MobileSessionStrip(
                strip,
                { id -> sessions?.activate(id) },
                { state.select(MobileTab.Hosts) },
            )

            // Keep-alive banner: shown on a connected session while the OS isn't set up for
            // keep-alive. Dismissing only hides it for this composition.
            val keepAliveBridge = LocalKeepAliveBridge.current
            // Not keyed to the pane, so once dismissed the banner stays hidden when switching
            // sessions.
            var keepAliveBannerDismissed by remember { mutableStateOf(false) }
            // All five conditions must hold: a bridge exists, the platform supports keep-alive
            // configuration, the app is not yet set up for it, the banner wasn't dismissed, and
            // the pane is Connected.
            val showKeepAliveBanner = keepAliveBridge != null &&
                keepAliveBridge.isKeepAliveConfigSupported() &&
                !keepAliveBridge.isOptimizedForKeepAlive() &&
                !keepAliveBannerDismissed &&
                active?.controller?.uiState is ConnectionUiState.Connected
            if (showKeepAliveBanner) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Garrinor.colors.amber.copy(alpha = 0.15f))
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The warning text takes the remaining width, pushing the setup link and the
                    // close mark to the end of the row.
                    Sym("warning", size = 15.sp, color = Garrinor.colors.amber)
                    Txt(stringResource(Res.string.keepalive_banner_warning), Modifier.weight(1f), Garrinor.colors.text, fontSize = 11.5.sp, lineHeight = 15.sp)
                    // The setup link pushes the keep-alive route; the banner reappears on return
                    // only if the setup check still fails.
                    Txt(
                        stringResource(Res.string.keepalive_banner_setup),
                        Modifier.clickable { state.push(MobileRoute.KeepAlive) },
                        Garrinor.colors.cyanBright, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // The close mark only flips the local flag; it changes no keep-alive setting.
                    Txt(
                        "✕",
                        Modifier
                            .clickable { keepAliveBannerDismissed = true }
                            .padding(horizontal = 4.dp),
                        Garrinor.colors.dim, fontSize = 12.sp,
                    )
                }
            }

            // `s` is bound so the Connected, Error and Disconnected branches can read their own
            // payloads.
            when (val s = active?.controller?.uiState) {
                // A form-stage session and a missing controller both show the same empty-state
                // notice.
                ConnectionUiState.Form, null -> MobileTerminalNotice(
                    "terminal",
                    stringResource(Res.string.term_no_active_session),
                    stringResource(Res.string.term_mobile_open_host_connect),
                )
                // While connecting, the notice shows the session subtitle, which may be null.
                ConnectionUiState.Connecting -> MobileTerminalNotice("sync", stringResource(Res.string.term_connecting), active?.subtitle)
                is ConnectionUiState.Connected -> {
                    val ai = LocalAi.current
                    // The host's AI policy; strict when the session has no saved host.
                    val policy = active?.hostId?.let { LocalHosts.current?.find(it) }?.aiPolicy ?: AiPolicy.Strict
                    // Rebuilt when the assistant, the policy or the AI switch changes; null when AI
                    // is off or the policy doesn't allow it, which hides the bar and its trigger.
                    val aiController = key(ai, policy, ai?.enabled) {
                        // The block inside `remember` has no keys of its own, so the controller is
                        // rebuilt only when the enclosing key of assistant, policy and enabled
                        // flag changes.
                        remember {
                            // All three must pass: an assistant exists, it is switched on, and the
                            // policy decision allows AI; otherwise the bar and its keybar toggle
                            // are hidden.
                            if (ai != null && ai.enabled && AiPolicyDecision.of(policy).aiEnabled) {
                                ai.terminalController(policy)
                            } else null
                        }
                    }
                    // Weight 1 inside the Column gives the terminal whatever height is left after
                    // the header, strip, banner and the bars below it.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // Keyboard input passes through `imeTransform`, so sticky Ctrl applies to
                        // typed text as well as keybar keys.
                        TerminalScreen(s.terminal, Modifier.fillMaxSize(), imeInput = true, imeTransform = imeTransform, autoFitEnabled = true)
                        // Auto-fit controls floating at the bottom-end of the terminal.
                        TerminalAutoFitControls(
                            s.terminal.autoFit,
                            autoFitFloor(LocalTerminalAppearance.current.fontSizeSp),
                            Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 8.dp),
                        )
                    }
                    // A file path in the selection offers to open it in the file browser, when the
                    // setting is on and the session supports SFTP.
                    val requestedPath by remember(s.terminal, active?.controller) {
                        // Reads the setting, the SFTP flag and the selection inside
                        // derivedStateOf, so a selection change recomputes the path but only a
                        // changed result recomposes.
                        derivedStateOf {
                            if (state.openFilePathsInSftp && active?.controller?.supportsSftp == true) {
                                filePathFromSelection(s.terminal.selectedText())
                            } else null
                        }
                    }
                    // The open-path bar shows only while the selection yields a path.
                    requestedPath?.let { path ->
                        MobileOpenPathBar(
                            path,
                            {
                                // Order matters: the reveal request goes to the controller first,
                                // then clearing the selection makes `requestedPath` null and hides
                                // this bar, then the Files route opens.
                                active?.controller?.requestReveal(path)
                                s.terminal.clearSelection()
                                state.push(MobileRoute.Files)
                            },
                        )
                    }
                    // The AI command bar shows while toggled open or while a suggestion is pending.
                    if (aiController != null && (aiOpen || aiController.pending != null)) {
                        // The bar shows while toggled open or while a suggestion is pending, so a
                        // pending suggestion stays visible after the toggle is closed.
                        MobileAiBarInput(aiController, s.terminal)
                    }
                    // The keybar leaves room for the tab bar unless the tab bar sits below.
                    MobileKeybar(
                        s.terminal,
                        ctrlArmed,
                        setCtrlArmed,
                        aiOpen,
                        aiController?.let { { aiOpen = !aiOpen } },
                        !tabBarBelow,
                    )
                }
                is ConnectionUiState.Error -> MobileTerminalNotice("error", stringResource(Res.string.term_connection_failed), connectionErrorText(s), Garrinor.colors.sunset)
                // A clean exit closes via the effect above; otherwise the final screen stays readable.
                is ConnectionUiState.Disconnected -> TerminalScreen(s.terminal, Modifier.weight(1f).fillMaxWidth(), imeInput = true)
            }
        }

        // All three checks repeat here because the sheet captures `snippets` and `activeTerminal`
        // as non-null.
        if (snippetsOpen && snippets != null && activeTerminal != null) {
            // Snippets go through the guarded input path; the sheet closes after a run.
            MobileSnippetRunSheet(
                snippets,
                { entry ->
                    snippets.run(
                        entry.id,
                        recording = activeTerminal.recording,
                        sendWithNewline = true,
                        sink = { text, secrets -> activeTerminal.sendUserInputGuarded(text, secrets) },
                    )
                    // Runs after `run` returns, so the sheet stays open until the snippet call has
                    // returned.
                    snippetsOpen = false
                },
                { snippetsOpen = false },
            )
        }
        // The runbook target needs the tab id, the terminal and the pane's controller, so all must
        // be present.
        if (runbookOpen && runbooks != null && tab != null && active != null) {
            activeTerminal?.let { term ->
                // Starts the runbook on this session through the runner, then closes the sheet.
                MobileRunbookRunSheet(
                    runbooks,
                    { entry ->
                        runbookRunner?.requestStart(entry.runbook, runbookTarget(tab.id, term, active.controller), term.recording)
                        // Passes the current recording flag so the runner knows whether the
                        // terminal is recording.
                        runbookOpen = false
                    },
                    { runbookOpen = false },
                )
            }
        }
        // The monitor sheet needs the pane's controller and is shown only while connected.
        if (monitorOpen && active?.controller != null && activeTerminal != null) {
            MobileHostMonitorSheet(active.controller, { monitorOpen = false })
        }
        // Only non-Started outcomes are stored, so this dialog reports a recording start that did
        // not go through; dismissing clears it.
        recordingNotice?.let { outcome ->
            NoticeDialog(
                stringResource(Res.string.term_record_start),
                recordingOutcomeMessage(outcome),
                stringResource(Res.string.term_ai_dismiss),
                { recordingNotice = null },
            )
        }
        // Targets come from all sessions plus a production lookup, so the sheet can tell which
        // targets are production hosts.
        if (broadcastOpen) {
            MobileBroadcastSheet(
                state.broadcast,
                broadcastTargets(sessions, rememberProductionLookup()),
                { broadcastOpen = false },
            )
        }
        // The history store and key come straight from locals and the controller and may be null.
        if (historyOpen && activeTerminal != null) {
            val store = LocalTerminalHistory.current
            val historyKey = active?.controller?.historyKey
            // History inserts the chosen command for editing instead of sending it.
            MobileCommandPaletteSheet(
                store,
                historyKey,
                { command ->
                    activeTerminal.applyHistoryCommand(command)
                    // The chosen command is applied to the terminal before the palette closes.
                    historyOpen = false
                },
                { historyOpen = false },
            )
        }
        // Requires an active tab because the Disconnect entry at the bottom calls
        // `closeActiveTab`.
        if (menuOpen && closeActiveTab != null) {
            // Overflow menu for the active session.
            MobileBottomSheet(
                { menuOpen = false },
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            ) {
                Txt(
                    active?.displayTitle ?: stringResource(Res.string.term_mobile_title_fallback),
                    Modifier,
                    Garrinor.colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(14.dp))
                // Each entry clears `menuOpen` before setting its own flag, so the menu and the
                // sheet it opens are never shown together.
                Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                    if (activeTerminal != null) {
                        MobileSheetButton(
                            stringResource(Res.string.term_palette_title),
                            {
                                menuOpen = false
                                historyOpen = true
                            },
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            "history",
                            false,
                        )
                    }
                    // Shown only when the snippet sheet's own open condition can also be met.
                    if (canRunSnippet) {
                        MobileSheetButton(
                            stringResource(Res.string.lib_snippets_screen_title),
                            {
                                menuOpen = false
                                snippetsOpen = true
                            },
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            "bolt",
                            false,
                        )
                    }
                    // Mirrors the runbook sheet's conditions except the tab and pane checks, which
                    // the menu's own guard covers.
                    if (activeTerminal != null && runbooks != null) {
                        MobileSheetButton(
                            stringResource(Res.string.runbook_section),
                            {
                                menuOpen = false
                                runbookOpen = true
                            },
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            "checklist",
                            false,
                        )
                    }
                    // Broadcast needs only a connected terminal here; the sheet builds its own
                    // targets from all sessions.
                    if (activeTerminal != null) {
                        MobileSheetButton(
                            stringResource(Res.string.term_broadcast_title),
                            {
                                menuOpen = false
                                broadcastOpen = true
                            },
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            "campaign",
                            false,
                        )
                    }
                    if (activeTerminal != null) {
                        val shareState = sessionShare?.state
                        // Any state other than Live, including a missing share service, counts as
                        // not sharing.
                        val sharing = shareState is ShareUiState.Live
                        // Shares to the first team the session may be shared with.
                        val target = shareTeams.firstOrNull()
                        // With no live share and no shareable team the share entry is omitted
                        // entirely.
                        if (sharing || target != null) {
                            MobileSheetButton(
                                stringResource(if (sharing) Res.string.share_session_stop else Res.string.share_session),
                                {
                                    menuOpen = false
                                    if (sharing) {
                                        sessionShare?.stop()
                                    } else if (target != null && active != null) {
                                        // Shares to the first team pair; the title falls back to
                                        // the subtitle when the display title is blank. Viewer
                                        // bytes are decoded to a string and sent through the
                                        // guarded input path with no secrets, resizes report the
                                        // terminal's current columns and rows, and viewers may
                                        // only watch when the guard policy says so.
                                        sessionShare?.share(
                                            target.first,
                                            target.second,
                                            active.id,
                                            active.displayTitle.ifBlank { active.subtitle },
                                            ShareSource(
                                                activeTerminal.ptyOutput,
                                                { input: ByteArray -> activeTerminal.sendUserInputGuarded(input.decodeToString(), emptyList()) },
                                                { ShareFrame.Resize(activeTerminal.cols, activeTerminal.rows) },
                                                activeTerminal.state,
                                            ),
                                            viewersMayOnlyWatch(activeTerminal.guardPolicy),
                                        )
                                    }
                                },
                                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                                if (sharing) "cast_connected" else "cast",
                                false,
                            )
                        }
                        // Read at composition; the click uses this value to choose stop or start,
                        // and the label flips after the terminal's recording state changes.
                        val recording = activeTerminal.recording
                        MobileSheetButton(
                            stringResource(if (recording) Res.string.term_record_stop else Res.string.term_record_start),
                            {
                                menuOpen = false
                                recordScope.launch {
                                    if (recording) {
                                        activeTerminal.stopRecording()
                                    } else {
                                        // Uses the pane's display title, which may be null when no
                                        // pane is active.
                                        val outcome = activeTerminal.startRecording(active?.displayTitle)
                                        // A successful start shows no dialog; any other outcome is
                                        // kept for the notice dialog above.
                                        if (outcome != RecordingOutcome.Started) recordingNotice = outcome
                                    }
                                }
                            },
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            if (recording) "stop_circle" else "radio_button_checked",
                            false,
                        )
                    }
                    MobileSheetButton(
                        stringResource(Res.string.term_disconnect),
                        {
                            menuOpen = false
                            // Closes the active tab and pops the terminal route, the same path the
                            // clean-exit effect takes.
                            closeActiveTab()
                        },
                        Modifier.fillMaxWidth(),
                        "power_settings_new",
                        false,
                        true,
                    )
                }
            }
        }
    }
}
