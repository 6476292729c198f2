/*
 * Models a connection's visible lifecycle as one sealed state. Connected and Disconnected both
 * hold the terminal, so its screen outlives the session. Error keeps the raw message beside
 * optional typed reasons that have their own lines.
 */
package app.garrinor.ui.connection

import app.garrinor.shared.mosh.MoshSetupException
import app.garrinor.shared.serial.SerialProblem
import app.garrinor.shared.ssh.HostKeyRefusal
import app.garrinor.ui.terminal.TerminalScreenState

/** Where a [ConnectionController] stands: Form → Connecting → Connected → Disconnected, or Error. */
sealed interface ConnectionUiState {
    /** Nothing opened yet (a pane waiting for a host). */
    data object Form : ConnectionUiState

    /**
     * Carries no data; it sits between Form and either Connected or Error.
     */
    data object Connecting : ConnectionUiState

    /** The session is live in [terminal]. */
    data class Connected(val terminal: TerminalScreenState) : ConnectionUiState

    /**
     * The connection failed. [message] is the failure's own text; the host-key, serial and mosh
     * fields carry the reasons that have a line of their own (see [connectionErrorText]).
     */
    data class Error(
        val message: String,
        val hostKeyRefusal: HostKeyRefusal? = null,
        val hostKeyRefusalOnHop: Boolean = false,
        val serialProblem: SerialProblem? = null,
        val serialDetail: String? = null,
        val moshReason: MoshSetupException.Reason? = null,
        val moshDetail: String? = null,
    ) : ConnectionUiState

    /**
     * The session ended; [terminal] keeps what it showed. [cleanExit] when the remote shell exited
     * with status 0, false when the connection dropped or the program failed.
     */
    data class Disconnected(val terminal: TerminalScreenState, val cleanExit: Boolean) : ConnectionUiState
}
