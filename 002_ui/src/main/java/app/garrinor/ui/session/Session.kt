/*
 * Models the workspace's tabs. A Session keeps its panes, their row layout, its focused pane id
 * and its sync flag in Compose state, and a SessionPane wraps one connection with its names. The
 * tab's title, subtitle and controller all read through focusedPane, so a change of focus changes
 * what the tab strip and toolbar show. Setters for panes and focus are internal, so only this
 * module changes them.
 */
package app.garrinor.ui.session

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.remote.RemoteDesktopController
import app.garrinor.ui.terminal.TerminalScreenState

/** What the workspace shows for the active tab. */
enum class SessionView { Terminal, Runbook }

/**
 * One pane of a tab: a connection and the names it shows under. [hostId] is empty for a pane no
 * host was connected into yet, and for a recording played back. [production] marks a production
 * host's pane.
 */
@Stable
class SessionPane internal constructor(
    val id: String,
    val hostId: String,
    val controller: ConnectionController,
    val displayTitle: String,
    val subtitle: String,
    val production: Boolean = false,
) {
    /** A split-off pane still waiting for a host. */
    val isBlank: Boolean get() = hostId.isEmpty() && controller.uiState == ConnectionUiState.Form

    /** The pane's terminal while its session is live. */
    val liveTerminal: TerminalScreenState?
        get() = (controller.uiState as? ConnectionUiState.Connected)?.terminal
}

/**
 * A tab: its panes, laid out in rows of cells, with one focused. The tab goes by its focused
 * pane's names and connection. [paneSync] mirrors what is typed in one pane to the others.
 */
@Stable
class Session internal constructor(
    val id: String,
    first: SessionPane,
    /** The remote desktop this tab shows instead of terminals; null for a terminal tab. */
    val desktop: RemoteDesktopController? = null,
) {
    /**
     * The tab starts with the pane it was opened with. focusedPane's fallback to panes.first()
     * needs this list to hold at least one pane.
     */
    var panes: List<SessionPane> by mutableStateOf(listOf(first))
        internal set

    /**
     * The initial layout is one full-weight row holding one full-weight cell for the first pane.
     * rows and panes are separate states, and PaneGrid skips a cell whose pane id is not in panes.
     */
    internal var rows: List<PaneRow> by mutableStateOf(listOf(PaneRow(listOf(PaneCell(first.id, 1f)), 1f)))

    /**
     * Focus starts on the first pane. It holds only an id, so a removed pane's id can linger and
     * focusedPane then falls back.
     */
    var focusedPaneId: String by mutableStateOf(first.id)
        internal set

    /**
     * The setter is public: the toolbar flips it directly, and PaneSyncBinder reads it to decide
     * whether the tab's terminals mirror each other.
     */
    var paneSync: Boolean by mutableStateOf(false)

    /** The pane input goes to; the first one when the focused pane is gone. */
    val focusedPane: SessionPane get() = panes.firstOrNull { it.id == focusedPaneId } ?: panes.first()

    val displayTitle: String get() = focusedPane.displayTitle

    val subtitle: String get() = focusedPane.subtitle

    val controller: ConnectionController get() = focusedPane.controller

    /**
     * Looks the pane up by id and returns null once the pane has been removed.
     */
    fun pane(id: String): SessionPane? = panes.firstOrNull { it.id == id }
}
