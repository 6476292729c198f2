package app.garrinor.ui.terminal

import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.CursorShape
import kotlinx.coroutines.CompletableDeferred

/**
 * Commands into the single owner of mutable VT state: the model feed loop.
 */
sealed interface TerminalCommand {
    /**
     * Shell bytes, unparsed. The model owns the VT parser, so escape sequences
     * split across two arrivals stay joined.
     */
    class Feed(val chunk: ByteArray) : TerminalCommand

    /**
     * Start a cast capture for the given title, start time and grid size.
     */
    class StartRecording(val title: String?, val startedAtMillis: Long, val columns: Int, val rows: Int) :
        TerminalCommand

    /** Stop the running cast and hand back its text on [cast]. */
    class StopRecording(val cast: CompletableDeferred<String>) : TerminalCommand

    /**
     * Goes to the same single owner as Feed, so VT state is never resized by anyone else.
     */
    class Resize(val size: PtySize) : TerminalCommand

    /**
     * Shape and blink travel in one command, so the owner applies both together.
     */
    class SetCursorDefault(val shape: CursorShape, val blink: Boolean) : TerminalCommand

    /** Set the scrollback-lines cap. */
    class SetMaxScrollback(val lines: Int) : TerminalCommand

    /** Allow/deny clipboard writes from the remote host. */
    class SetClipboardWriteEnabled(val enabled: Boolean) : TerminalCommand
}
