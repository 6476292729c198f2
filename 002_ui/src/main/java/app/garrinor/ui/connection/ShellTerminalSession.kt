/*
 * Adapts a ShellChannel to a TerminalSession. Writes and resizes pass straight through, and the
 * output flow is watched to decide when the session is closed. The state stays Open until the
 * output completes or close is called.
 */
package app.garrinor.ui.connection

import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.ssh.ShellChannel
import app.garrinor.shared.terminal.TerminalSession
import app.garrinor.shared.terminal.TerminalState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion

/**
 * A shell, telnet, serial or mosh channel as a terminal's session. When the output ends the state
 * turns Closed with the far end's exit status; a failing output ends it too, with the error kept
 * in [failure] rather than thrown at the terminal's collector.
 */
internal class ShellTerminalSession(private val channel: ShellChannel) : TerminalSession {
    /**
     * Starts Open; only output completion or close moves it to Closed.
     */
    private val liveness = MutableStateFlow<TerminalState>(TerminalState.Open)

    /** Why the output stopped, when it broke rather than ended. */
    @Volatile
    var failure: Throwable? = null
        private set

    override val state: StateFlow<TerminalState> = liveness

    override val output: Flow<ByteArray> = channel.output
        .catch { e -> failure = e }
        .onCompletion { cause ->
            // A cancelled collector is the view going away, not the session ending.
            if (cause is CancellationException) return@onCompletion
            // catch has already swallowed any error, so completion reaches here with a null cause
            // unless the collector was cancelled; the exit status is asked for only after a clean
            // end, and a failing lookup gives null.
            val exit = if (failure == null) runCatching { channel.exitStatus() }.getOrNull() else null
            liveness.value = TerminalState.Closed(exit)
        }

    override suspend fun write(bytes: ByteArray) = channel.write(bytes)

    override suspend fun resize(size: PtySize) = channel.resize(size)

    override suspend fun close() {
        channel.close()
        // Marks the session Closed without an exit status.
        liveness.value = TerminalState.Closed()
    }
}
