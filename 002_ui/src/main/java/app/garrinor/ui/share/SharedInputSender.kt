package app.garrinor.ui.share

import app.garrinor.ui.terminal.TerminalScreenState

/** Forwards shared-session input to the terminal. */
class SharedInputSender internal constructor(
    private val terminal: TerminalScreenState,
) {
    /**
     * The bytes go to the terminal unchanged; nothing is filtered here.
     */
    suspend fun send(bytes: ByteArray) {
        terminal.sendSharedInput(bytes)
    }
}

/** Where a share sends viewers' typing: straight into [terminal]. */
fun terminalSharePump(terminal: TerminalScreenState): suspend (ByteArray) -> Unit = SharedInputSender(terminal)::send
