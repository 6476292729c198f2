/*
 * Draws the terminal toolbar's share control and the popups behind it, for both the host who
 * shares a session and a user who watches someone else's. ShareSessionButton picks one of three
 * outcomes for the pane's session. If LocalSharedSessions lists it as watched, it shows the viewer
 * indicator; if it is a watched session or there is no controller, it shows nothing; otherwise it
 * shows a cast button that opens SharePanel in a focusable popup. SharePanel only renders the
 * ShareUiState it is given and reports every choice through callbacks, which ShareSessionButton
 * forwards to the SessionShareController. shareableTeams supplies the team list from LocalTeams.
 */
package app.garrinor.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.garrinor.shared.guard.ProductionGuardPolicy
import app.garrinor.shared.share.ShareFrame
import app.garrinor.shared.share.SharedSessionViewer
import app.garrinor.shared.team.TeamMemberStatus
import app.garrinor.ui.app.LocalSharedSessions
import app.garrinor.ui.app.LocalTeams
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.InitialsAvatar
import app.garrinor.ui.design.CloseWhenUnavailable
import app.garrinor.ui.design.rememberModalPresence
import app.garrinor.ui.design.Toggle
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.share_allow_input
import app.garrinor.ui.generated.resources.share_control_asked
import app.garrinor.ui.generated.resources.share_control_granted
import app.garrinor.ui.generated.resources.share_control_request
import app.garrinor.ui.generated.resources.share_control_wants
import app.garrinor.ui.generated.resources.share_control_wants_unnamed
import app.garrinor.ui.generated.resources.share_deny
import app.garrinor.ui.generated.resources.share_grant
import app.garrinor.ui.generated.resources.share_input_locked
import app.garrinor.ui.generated.resources.share_live
import app.garrinor.ui.generated.resources.share_no_teams
import app.garrinor.ui.generated.resources.share_note
import app.garrinor.ui.generated.resources.share_pick_team
import app.garrinor.ui.generated.resources.share_read_only
import app.garrinor.ui.generated.resources.share_session
import app.garrinor.ui.generated.resources.share_session_stop
import app.garrinor.ui.generated.resources.share_starting
import app.garrinor.ui.generated.resources.share_title
import app.garrinor.ui.generated.resources.share_viewers
import app.garrinor.ui.generated.resources.share_watching
import app.garrinor.ui.session.Session
import app.garrinor.ui.terminal.OnToolbarRequest
import app.garrinor.ui.terminal.ToolbarRequest
import app.garrinor.ui.theme.Garrinor
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Show at most this many viewer avatars before collapsing to a count. */
private const val MAX_SHOWN_VIEWERS: Int = 4

/** Whether [policy] forces a shared session to watch-only. */
fun viewersMayOnlyWatch(policy: ProductionGuardPolicy): Boolean = policy.production

/**
 * The terminal-pane toolbar share button and its popup: pick a team and share the active session, or manage the live share.
 * Shows a watch indicator instead when the active session is a remote-shared one being watched here, and renders nothing
 * for a watched session or without a share controller.
 */
@Composable
fun ShareSessionButton(
    session: Session?,
    controller: SessionShareController?,
    teams: List<Pair<String, String>>,
    request: ToolbarRequest? = null,
) {
    // Keyed on the session, so switching the pane to another session recomposes with the popup
    // closed.
    var open by remember(session) { mutableStateOf(false) }
    // With no controller the state falls back to Off. In that case the function returns further
    // down before this value is used.
    val state = controller?.state ?: ShareUiState.Off
    val live = state is ShareUiState.Live
    // Non-null only while the session's connection UI state is Connected. Without a terminal there
    // is no output to share, so it gates the button, the popup and onShare.
    val terminal = (session?.controller?.uiState as? ConnectionUiState.Connected)?.terminal

    // While sharing, re-announce the host's geometry to viewers whenever it changes.
    LaunchedEffect(live, terminal?.cols, terminal?.rows) { if (live) controller?.announceGeometry() }

    // Watching a remote-shared session replaces the share button with a viewer indicator; whether we hold control
    // flips its icon (keyboard vs visibility) and tint (cyan vs dim).
    LocalSharedSessions.current?.watching?.get(session?.id)?.let { viewer ->
        WatchedSessionButton(viewer, hostAccount = session?.subtitle.orEmpty(), request = request)
        // Returning here skips the whole share UI below, so toolbar requests for a watched remote
        // session reach only the handler inside WatchedSessionButton.
        return
    }
    // A watched session, or no controller to share with: swallow toolbar requests and render nothing.
    if (session?.controller?.isWatched == true || controller == null) {
        OnToolbarRequest(request) {}
        return
    }

    // A toolbar request opens the popup when sharing is possible.
    OnToolbarRequest(request) { if (live || terminal != null) open = true }
    // The Box anchors the popup to the button, and the popup aligns TopEnd within it.
    Box(contentAlignment = Alignment.TopStart) {
        // Receives the same availability test as the button's enabled flag, together with a
        // callback that resets open.
        CloseWhenUnavailable(live || terminal != null) { open = false }
        IconBtn(
            icon = if (live) "cast_connected" else "cast",
            onClick = { open = !open },
            tint = if (live) Garrinor.colors.cyanBright else Garrinor.colors.dim,
            tooltip = stringResource(if (live) Res.string.share_session_stop else Res.string.share_session),
            // Sharing needs a live share or a connected terminal on the pane; otherwise disabled.
            enabled = live || terminal != null,
        )
        // Availability is checked again here, so a popup left open is not drawn once the share is
        // not live and the terminal is gone, even before open is reset.
        if (open && (live || terminal != null)) {
            Popup(
                alignment = Alignment.TopEnd,
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                // onStop and onDismiss both close the popup after calling the controller.
                // onDismiss clears the recorded failure first.
                SharePanel(
                    state = state,
                    teams = teams,
                    onShare = { teamId, teamName ->
                        if (session != null && terminal != null) {
                            // The null checks let the compiler smart-cast session and terminal
                            // inside the lambda. If either is null nothing is shared, but the
                            // popup still closes.
                            val sessionId = session.id
                            // Name the view for its displayed tab title, else the session subtitle.
                            val sessionName = session.displayTitle.ifBlank { session.subtitle }
                            // The ShareSource gets the terminal's PTY output, a pump and the
                            // terminal state. It also gets a lambda that reads cols and rows each
                            // time it is called, so a 120 by 40 terminal resized to 100 by 30
                            // yields Resize(100, 30). The last argument makes viewers watch-only
                            // when the terminal's guard policy is production.
                            controller.share(
                                teamId,
                                teamName,
                                sessionId,
                                sessionName,
                                ShareSource(terminal.ptyOutput, terminalSharePump(terminal), { ShareFrame.Resize(terminal.cols, terminal.rows) }, terminal.state),
                                viewersMayOnlyWatch(terminal.guardPolicy),
                            )
                        }
                        open = false
                    },
                    onAllowInput = { controller.setInputAllowed(it) },
                    onAnswerRequest = { controller.answerControlRequest(it) },
                    onStop = { controller.stop(); open = false },
                    onDismiss = { controller.clearFailure(); open = false },
                )
            }
        }
    }
}

/**
 * Draws the popup body from the state alone and changes nothing itself. Off lists teams to share
 * with, Starting shows a status line, Live shows viewers, control requests, the input toggle and
 * stop, and Failed shows the reason with a dismiss button.
 */
@Composable
fun SharePanel(
    state: ShareUiState,
    teams: List<Pair<String, String>>,
    onShare: (teamId: String, teamName: String) -> Unit,
    onAllowInput: (Boolean) -> Unit,
    onAnswerRequest: (Boolean) -> Unit,
    onStop: () -> Unit,
    onDismiss: () -> Unit,
) {
    rememberModalPresence()
    Column(
        modifier = Modifier
            .width(320.dp)
            .background(Garrinor.colors.surface2, RoundedCornerShape(9.dp))
            .border(1.dp, Garrinor.colors.lineStrong, RoundedCornerShape(9.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Txt(stringResource(Res.string.share_title), color = Garrinor.colors.text, fontSize = 13.sp)
        when (state) {
            ShareUiState.Off -> {
                Txt(stringResource(Res.string.share_note), color = Garrinor.colors.dim, fontSize = 11.5.sp)
                // With no teams no chips are drawn, so onShare cannot fire from this panel.
                if (teams.isEmpty()) {
                    Txt(stringResource(Res.string.share_no_teams), color = Garrinor.colors.faint, fontSize = 11.5.sp)
                } else {
                    Txt(stringResource(Res.string.share_pick_team), color = Garrinor.colors.faint, fontSize = 11.sp)
                    // onShare receives the raw id and name. Only the text shown on the chip is
                    // passed through untrustedLabel.
                    teams.forEach { (id, name) ->
                        // Team names are untrusted: label them through untrustedLabel before showing them.
                        ChipButton(untrustedLabel(name), Garrinor.colors.cyan, { onShare(id, name) }, Modifier.fillMaxWidth())
                    }
                }
            }
            ShareUiState.Starting ->
                Txt(stringResource(Res.string.share_starting), color = Garrinor.colors.dim, fontSize = 12.sp)
            is ShareUiState.Live -> {
                // Team names are untrusted: labelled through untrustedLabel.
                Txt(stringResource(Res.string.share_live, untrustedLabel(state.teamName)), color = Garrinor.colors.cyanBright, fontSize = 12.sp)
                // When no account names are known, only the viewers count from the state is shown.
                if (state.viewerAccounts.isEmpty()) {
                    Txt(stringResource(Res.string.share_viewers, state.viewers), color = Garrinor.colors.dim, fontSize = 11.5.sp)
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // At most MAX_SHOWN_VIEWERS avatars are drawn, whatever the list size.
                        state.viewerAccounts.take(MAX_SHOWN_VIEWERS).forEach {
                            InitialsAvatar(account = it, size = 22.dp)
                        }
                        // Past MAX_SHOWN_VIEWERS, show the viewer count instead of the account names.
                        val overflow = state.viewerAccounts.size - MAX_SHOWN_VIEWERS
                        // With 6 accounts, overflow is 6 − 4 = 2, so 4 avatars appear next to the
                        // count text, which uses state.viewers, not the list size. With 3
                        // accounts, overflow is −1, so 3 avatars appear next to the names joined
                        // as "a, b, c", each labelled. The text is kept to one line.
                        Txt(
                            text = if (overflow > 0) stringResource(Res.string.share_viewers, state.viewers)
                            else state.viewerAccounts.joinToString(", ") { untrustedLabel(it) },
                            color = Garrinor.colors.dim, fontSize = 11.5.sp, maxLines = 1,
                        )
                    }
                }
                // The request row shows only while a request is pending. A null requester gives
                // the unnamed message and no avatar.
                if (state.controlRequestPending) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        state.controlRequestBy?.let {
                            InitialsAvatar(account = it, size = 20.dp)
                        }
                        Txt(
                            state.controlRequestBy
                                ?.let { stringResource(Res.string.share_control_wants, untrustedLabel(it)) }
                                ?: stringResource(Res.string.share_control_wants_unnamed),
                            color = Garrinor.colors.amber,
                            fontSize = 11.5.sp,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Grant and Deny both go through onAnswerRequest, with true and false
                    // respectively.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        GhostButton(stringResource(Res.string.share_grant), onClick = { onAnswerRequest(true) }, icon = "check")
                        GhostButton(stringResource(Res.string.share_deny), onClick = { onAnswerRequest(false) }, icon = "close", color = Garrinor.colors.dim)
                    }
                }
                // A locked state replaces the toggle with a notice, so input cannot be allowed
                // from this panel while locked.
                if (state.inputLocked) {
                    Txt(stringResource(Res.string.share_input_locked), color = Garrinor.colors.amber, fontSize = 11.5.sp)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Txt(stringResource(Res.string.share_allow_input), modifier = Modifier.weight(1f), fontSize = 12.sp)
                        // onChange ignores the value it is given and sends the negation of
                        // state.inputAllowed, so the request always flips the state currently
                        // displayed.
                        Toggle(
                            checked = state.inputAllowed,
                            onChange = { onAllowInput(!state.inputAllowed) },
                            contentDescription = stringResource(Res.string.share_allow_input),
                        )
                    }
                }
                // Stop is shown in every Live state, including when a control request is pending.
                GhostButton(stringResource(Res.string.share_session_stop), onClick = onStop, icon = "stop_circle", color = Garrinor.colors.sunset, borderColor = Garrinor.colors.sunset.copy(alpha = 0.3f))
            }
            is ShareUiState.Failed -> {
                // Only Failed offers onDismiss. Its button reuses the share_session label.
                Txt(shareFailureText(state.reason), color = Garrinor.colors.sunset, fontSize = 12.sp)
                GhostButton(stringResource(Res.string.share_session), onClick = onDismiss, icon = "close")
            }
        }
    }
}

/** Teams the presenter can share a session with: active memberships that hold a key. */
@Composable
fun shareableTeams(): List<Pair<String, String>> {
    // Without a teams coordinator the list is empty, which makes SharePanel show the no-teams
    // message.
    val coordinator = LocalTeams.current ?: return emptyList()
    val list by coordinator.teams.collectAsState()
    // Recomputed on every emission of the teams flow. Members that are not ACTIVE, or have no key,
    // are left out, and each remaining team becomes an id-to-name pair.
    return list.filter { it.status == TeamMemberStatus.ACTIVE && it.hasKey }.map { it.id to it.name }
}

/**
 * The viewer-side chrome for a pane showing a remote-shared session. Watch-only shows a visibility icon and a button to
 * request control; granted control shows a keyboard icon and cyan tint, following [SharedSessionViewer.controlGranted].
 */
@Composable
private fun WatchedSessionButton(viewer: SharedSessionViewer, hostAccount: String, request: ToolbarRequest?) {
    // Both open and asked are keyed on the viewer, so a new viewer starts closed and not yet
    // asked.
    var open by remember(viewer) { mutableStateOf(false) }
    // Collected as state, so a change to controlGranted recomposes this button and flips its icon,
    // tint, tooltip and popup content.
    val granted by viewer.controlGranted.collectAsState()
    // asked is only ever set to true. For the same viewer it stays set even if control is later
    // granted and then withdrawn.
    var asked by remember(viewer) { mutableStateOf(false) } // set once a control request has been sent
    // Coroutines launched from this scope are cancelled when the button leaves composition, so an
    // unfinished control request started here is cancelled with it.
    val scope = rememberCoroutineScope()
    // Unlike the share button, there is no availability check, so any toolbar request opens the
    // popup.
    OnToolbarRequest(request) { open = true } // a toolbar request always opens the popup
    Box(contentAlignment = Alignment.TopStart) {
        // No enabled flag is passed, so the watch indicator stays clickable in every state.
        IconBtn(
            icon = if (granted) "keyboard" else "visibility",
            onClick = { open = !open },
            tint = if (granted) Garrinor.colors.cyanBright else Garrinor.colors.dim,
            tooltip = stringResource(if (granted) Res.string.share_control_granted else Res.string.share_read_only),
        )
        if (open) {
            Popup(
                alignment = Alignment.TopEnd,
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                rememberModalPresence()
                Column(
                    modifier = Modifier
                        .width(300.dp)
                        .background(Garrinor.colors.surface2, RoundedCornerShape(9.dp))
                        .border(1.dp, Garrinor.colors.lineStrong, RoundedCornerShape(9.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // hostAccount comes from the session subtitle and becomes an empty string
                        // when the session or subtitle is null.
                        InitialsAvatar(account = hostAccount, size = 24.dp)
                        Txt(stringResource(Res.string.share_watching, hostAccount), fontSize = 12.5.sp)
                    }
                    // Once control is granted, the request button is replaced by a status line.
                    if (granted) {
                        Txt(stringResource(Res.string.share_control_granted), color = Garrinor.colors.cyanBright, fontSize = 11.5.sp)
                    } else {
                        Txt(stringResource(Res.string.share_read_only), color = Garrinor.colors.dim, fontSize = 11.5.sp)
                        // asked is set before the launch, so the label and colour change at once
                        // without waiting for requestControlFrom. The click is not gated on asked,
                        // so pressing again sends another request.
                        GhostButton(
                            stringResource(if (asked) Res.string.share_control_asked else Res.string.share_control_request),
                            onClick = { asked = true; scope.launch { requestControlFrom(viewer) } },
                            icon = "front_hand",
                            color = if (asked) Garrinor.colors.dim else Garrinor.colors.text,
                        )
                    }
                }
            }
        }
    }
}
