package app.garrinor.ui.session

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.graphics.RemoteDesktopSession
import app.garrinor.shared.host.Host
import app.garrinor.shared.rdp.RdpImageQuality
import app.garrinor.shared.rdp.RdpRequest
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshJump
import app.garrinor.shared.ssh.SshTarget
import app.garrinor.shared.terminal.Asciicast
import app.garrinor.shared.terminal.TerminalSession
import app.garrinor.shared.vnc.VncAuth
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.connectionSubtitle
import app.garrinor.ui.host.isProdHost
import app.garrinor.ui.remote.RemoteDesktopController
import app.garrinor.ui.terminal.TerminalScreenState

/**
 * The open tabs and their panes. Each pane gets its own connection from [connectionFactory];
 * [newId] names tabs and panes. Remote desktop tabs get their controller from [vncFactory] and
 * their session from [vncSessionFactory] (VNC) or [rdpSessionFactory] (RDP); without them none
 * opens. [onConnected] hears a host's id each time a session to it opens.
 */
@Stable
class SessionsController(
    private val newId: () -> String,
    private val connectionFactory: () -> ConnectionController,
    private val vncFactory: (() -> RemoteDesktopController)? = null,
    private val vncSessionFactory: (suspend (SshTarget, VncAuth) -> RemoteDesktopSession)? = null,
    private val rdpSessionFactory: (suspend (RdpRequest) -> RemoteDesktopSession)? = null,
    private val onConnected: (hostId: String) -> Unit = {},
) {
    var tabs: List<Session> by mutableStateOf(emptyList())
        private set

    var activeId: String? by mutableStateOf(null)
        private set

    /** The tab in front, null when none is open. */
    val active: Session? get() = tabs.firstOrNull { it.id == activeId }

    /** What the workspace shows for the active tab. */
    var activeView: SessionView by mutableStateOf(SessionView.Terminal)

    /** Every pane of every tab. */
    val allSessions: List<SessionPane> get() = tabs.flatMap { it.panes }

    /** The remote desktop of the tab in front, when it is one. */
    val activeDesktop: RemoteDesktopController? get() = active?.desktop

    /** Whether a file write of some pane is under way, which a lock waits for. */
    val writeInFlight: Boolean get() = allSessions.any { it.controller.files?.writeInFlight == true }

    fun tab(id: String): Session? = tabs.firstOrNull { it.id == id }

    fun activate(id: String) {
        if (tab(id) != null) activeId = id
    }

    /**
     * Opens [host] in a new tab in front: SSH (with mosh when the host uses it), telnet, serial or
     * a container, logging in with [auth] through [jump]. [onConnected] hears the terminal once it
     * is live.
     */
    fun openSsh(
        host: Host,
        auth: SshAuth,
        jump: SshJump? = null,
        onConnected: ((TerminalScreenState) -> Unit)? = null,
    ): Session {
        val pane = connectedPane(newId(), host, auth, jump, onConnected)
        return addTab(pane)
    }

    /**
     * Connects [host] into pane [paneId] of tab [tabId] (the active one when null), replacing the
     * session there. A pane not in the tab yet is split off beside the focused one; with no tab,
     * one opens.
     */
    fun openInPane(tabId: String?, paneId: String, host: Host, auth: SshAuth, jump: SshJump? = null): SessionPane {
        val tab = (tabId ?: activeId)?.let(::tab)
        val pane = connectedPane(paneId, host, auth, jump, null)
        if (tab == null) {
            addTab(pane)
            return pane
        }
        val old = tab.pane(paneId)
        if (old != null) {
            old.controller.close()
            tab.panes = tab.panes.map { if (it.id == paneId) pane else it }
        } else {
            val drop = paneDrop(tab.rows, tab.focusedPaneId, PaneEdge.Right) ?: return pane
            tab.rows = placePane(tab.rows, drop, paneId)
            tab.panes = tab.panes + pane
        }
        tab.focusedPaneId = paneId
        activeId = tab.id
        return pane
    }

    /**
     * Splits a blank pane off pane [paneId] of tab [tabId], at its [edge]; the new pane's id, or
     * null when the tab holds [MAX_PANES] already or has no such pane.
     */
    fun split(tabId: String, paneId: String, edge: PaneEdge): String? {
        val tab = tab(tabId) ?: return null
        if (tab.panes.size >= MAX_PANES) return null
        val drop = paneDrop(tab.rows, paneId, edge) ?: return null
        val id = newId()
        tab.rows = placePane(tab.rows, drop, id)
        tab.panes = tab.panes + SessionPane(id, "", connectionFactory(), "", "")
        tab.focusedPaneId = id
        return id
    }

    fun focusPane(tabId: String, paneId: String) {
        val tab = tab(tabId) ?: return
        if (tab.pane(paneId) != null) tab.focusedPaneId = paneId
    }

    /** Moves the border below row [boundary] of tab [tabId] by [delta] of the height. */
    fun resizeRows(tabId: String, boundary: Int, delta: Float) {
        val tab = tab(tabId) ?: return
        val weights = resizeAt(tab.rows.map { it.weight }, boundary, delta) ?: return
        tab.rows = tab.rows.mapIndexed { i, row -> row.copy(weight = weights[i]) }
    }

    /** Moves the border right of cell [boundary] in row [row] of tab [tabId] by [delta] of the width. */
    fun resizeCells(tabId: String, row: Int, boundary: Int, delta: Float) {
        val tab = tab(tabId) ?: return
        val cells = tab.rows.getOrNull(row)?.cells ?: return
        val weights = resizeAt(cells.map { it.weight }, boundary, delta) ?: return
        tab.rows = tab.rows.mapIndexed { i, r ->
            if (i == row) r.copy(cells = cells.mapIndexed { c, cell -> cell.copy(weight = weights[c]) }) else r
        }
    }

    /** Closes pane [paneId] of tab [tabId], and the tab with its last pane. */
    fun closePane(tabId: String, paneId: String) {
        val tab = tab(tabId) ?: return
        val pane = tab.pane(paneId) ?: return
        if (tab.panes.size == 1) return close(tabId)
        pane.controller.close()
        tab.rows = removePane(tab.rows, paneId)
        tab.panes = tab.panes - pane
        if (tab.focusedPaneId == paneId) tab.focusedPaneId = tab.panes.first().id
    }

    /** Closes tab [id] with all its panes; the tab beside it comes to the front. */
    fun close(id: String) {
        val index = tabs.indexOfFirst { it.id == id }
        if (index < 0) return
        tabs[index].panes.forEach { it.controller.close() }
        tabs[index].desktop?.close()
        tabs = tabs.filterIndexed { i, _ -> i != index }
        if (activeId == id) activeId = tabs.getOrNull(index.coerceAtMost(tabs.lastIndex))?.id
    }

    /** Closes every tab, ending all sessions. */
    fun closeAll() {
        tabs.forEach { tab ->
            tab.panes.forEach { it.controller.close() }
            tab.desktop?.close()
        }
        tabs = emptyList()
        activeId = null
    }

    /** Plays [cast] back in a new tab named [title]. */
    fun openPlayer(title: String, cast: Asciicast): Session {
        val controller = connectionFactory()
        controller.play(cast)
        return addTab(SessionPane(newId(), "", controller, title, ""))
    }

    /** Shows [session], shared live by account [host], read-only in a new tab named [title]. */
    fun openWatched(title: String, host: String, session: TerminalSession): Session {
        val controller = connectionFactory()
        controller.attach(session, watched = true)
        return addTab(SessionPane(newId(), "", controller, title, host))
    }

    /** Opens a VNC remote desktop to [target] in a new tab; null without a VNC transport. */
    fun openVnc(
        hostId: String,
        title: String,
        subtitle: String,
        target: SshTarget,
        auth: VncAuth,
        resizeToWindow: Boolean,
        onResizeToWindow: (Boolean) -> Unit,
        quality: RdpImageQuality,
        onQuality: (RdpImageQuality) -> Unit,
        shareClipboard: Boolean = true,
    ): Session? {
        val connect = vncSessionFactory ?: return null
        return openDesktop(hostId, title, subtitle, { connect(target, auth) }, resizeToWindow, onResizeToWindow, quality, onQuality, shareClipboard)
    }

    /** Opens an RDP remote desktop for [request] in a new tab; null without an RDP transport. */
    fun openRdp(
        hostId: String,
        title: String,
        subtitle: String,
        request: RdpRequest,
        resizeToWindow: Boolean,
        onResizeToWindow: (Boolean) -> Unit,
        quality: RdpImageQuality,
        onQuality: (RdpImageQuality) -> Unit,
        shareClipboard: Boolean = true,
    ): Session? {
        val connect = rdpSessionFactory ?: return null
        return openDesktop(hostId, title, subtitle, { connect(request) }, resizeToWindow, onResizeToWindow, quality, onQuality, shareClipboard)
    }

    private fun openDesktop(
        hostId: String,
        title: String,
        subtitle: String,
        connect: suspend () -> RemoteDesktopSession,
        resizeToWindow: Boolean,
        onResizeToWindow: (Boolean) -> Unit,
        quality: RdpImageQuality,
        onQuality: (RdpImageQuality) -> Unit,
        shareClipboard: Boolean = true,
    ): Session? {
        val desktop = vncFactory?.invoke() ?: return null
        desktop.open(connect, resizeToWindow, onResizeToWindow, quality, onQuality, shareClipboard)
        onConnected(hostId)
        return addTab(SessionPane(newId(), hostId, connectionFactory(), title, subtitle), desktop)
    }

    private fun connectedPane(
        paneId: String,
        host: Host,
        auth: SshAuth,
        jump: SshJump?,
        onLive: ((TerminalScreenState) -> Unit)?,
    ): SessionPane {
        val controller = connectionFactory()
        controller.connect(host, auth, jump) { terminal ->
            onConnected(host.id)
            onLive?.invoke(terminal)
        }
        val title = host.label.ifBlank { host.address }
        return SessionPane(paneId, host.id, controller, title, connectionSubtitle(host), isProdHost(host))
    }

    private fun addTab(pane: SessionPane, desktop: RemoteDesktopController? = null): Session {
        val tab = Session(newId(), pane, desktop)
        tabs = tabs + tab
        activeId = tab.id
        activeView = SessionView.Terminal
        return tab
    }
}
