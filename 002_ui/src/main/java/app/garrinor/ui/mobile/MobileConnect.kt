/*
 * Helpers for the phone's connect flow. mobileConnectAction picks resume or fresh from the tab's
 * connection state. The production check decides whether to confirm first, and
 * mobileResolvedAction turns a resume into a fresh open if the tab has since closed. The open
 * functions go through SessionsController and then record the host as recent and navigate; both
 * steps are skipped if sessions is null or the open call gives null.
 */
package app.garrinor.ui.mobile

import androidx.compose.ui.unit.IntSize
import app.garrinor.shared.host.Host
import app.garrinor.shared.rdp.RdpRequest
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshJump
import app.garrinor.shared.vnc.VncAuth
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.app.MobileRoute
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.connection.connectionSubtitle
import app.garrinor.ui.connection.toTarget
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.host.rowLabel
import app.garrinor.ui.remote.RemoteViewport
import app.garrinor.ui.remote.toRdpRequest
import app.garrinor.ui.session.SessionsController

/** An SSH connect waiting for a password: the host, where it opens, and its resolved jump chain. */
internal data class PendingConnect(val host: Host, val dest: MobileConnectDest, val jump: SshJump?)

/** A host's tab still connecting or connected is resumed; any other state opens afresh. */
internal fun mobileConnectAction(uiState: ConnectionUiState?): MobileConnectAction = when (uiState) {
    /**
     * A null state (no tab yet) and every other state fall through to OpenFresh.
     */
    ConnectionUiState.Connecting, is ConnectionUiState.Connected -> MobileConnectAction.Resume
    else -> MobileConnectAction.OpenFresh
}

/** A production host confirms each new session; resuming its live terminal asks nothing. */
internal fun mobileProdConfirmNeeded(isProd: Boolean, isVnc: Boolean, action: MobileConnectAction): Boolean =
    isProd && (isVnc || action == MobileConnectAction.OpenFresh)

/** A resume whose tab closed meanwhile opens afresh. */
internal fun mobileResolvedAction(action: MobileConnectAction, tabStillThere: Boolean): MobileConnectAction =
    if (action == MobileConnectAction.Resume && !tabStillThere) MobileConnectAction.OpenFresh else action

/** Opens [host] in a new tab through [jump] and shows it at [dest]. */
internal fun openMobileSession(
    sessions: SessionsController?,
    state: MobileDesignState,
    host: Host,
    auth: SshAuth,
    jump: SshJump?,
    dest: MobileConnectDest,
) {
    // The elvis return stops here when sessions is null or openSsh returns null, so neither the
    // recent list nor the route changes.
    sessions?.openSsh(host, auth, jump) ?: return
    state.recordRecentHost(host.id)
    navigateAfterConnect(state, dest)
}

/** Opens [host]'s VNC desktop and shows it. */
internal fun openMobileVnc(sessions: SessionsController?, state: MobileDesignState, hosts: HostManagerController?, host: Host, auth: VncAuth) {
    // The resize and quality callbacks write the host's settings back through hosts; when hosts is
    // null they do nothing.
    sessions?.openVnc(
        host.id, rowLabel(host), connectionSubtitle(host), host.toTarget(), auth,
        host.vncResizeToWindow, { hosts?.setVncResizeToWindow(host.id, it) },
        host.vncQuality, { hosts?.setVncQuality(host.id, it) },
    ) ?: return
    state.recordRecentHost(host.id)
    state.push(MobileRoute.Vnc)
}

/** Opens [host]'s RDP desktop for [request] and shows it. */
internal fun openMobileRdp(sessions: SessionsController?, state: MobileDesignState, hosts: HostManagerController?, host: Host, request: RdpRequest) {
    // RDP reuses the host's VNC resize and quality settings and their callbacks.
    sessions?.openRdp(
        host.id, rowLabel(host), connectionSubtitle(host), request,
        host.vncResizeToWindow, { hosts?.setVncResizeToWindow(host.id, it) },
        host.vncQuality, { hosts?.setVncQuality(host.id, it) },
    ) ?: return
    state.recordRecentHost(host.id)
    // RDP sessions are shown on the same Vnc route as VNC ones.
    state.push(MobileRoute.Vnc)
}

/** The RDP request for [host], sized to the phone's [viewport]. */
internal fun mobileRdpRequest(host: Host, password: String, viewport: RemoteViewport): RdpRequest =
    host.toRdpRequest(password, viewport, "Garrinor", IntSize(1080, 1920))

/** Shows the session just opened or resumed: its terminal or its files, unless already there. */
internal fun navigateAfterConnect(state: MobileDesignState, dest: MobileConnectDest) {
    // Any destination other than Files opens the terminal.
    val route = if (dest == MobileConnectDest.Files) MobileRoute.Files else MobileRoute.Terminal
    // The route is pushed only when it isn't already current, so repeated connects don't stack
    // duplicate routes.
    if (state.route != route) state.push(route)
}
