/*
 * Runs a local sh behind the terminal interface. A daemon thread copies the shell's combined
 * stdout and stderr into an unbounded channel, and that channel backs output. write sends each
 * typed chunk to two places: into the channel as an echo, and into the shell's stdin. When the
 * shell's stream ends, state becomes Closed with the exit code.
 */
package app.garrinor.ui.runbook

import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.TerminalSession
import app.garrinor.shared.terminal.TerminalState
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.consumeAsFlow

/**
 * A session whose far end is a local `sh`: typed lines are echoed back first, as a terminal's line
 * discipline does, then run by the shell, whose output follows.
 */
internal class ShellSession : TerminalSession {
    private val process = ProcessBuilder("sh").redirectErrorStream(true).start()
    private val printed = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * consumeAsFlow lets the flow be collected once only.
     */
    override val output = printed.consumeAsFlow()
    override val state = MutableStateFlow<TerminalState>(TerminalState.Open)

    init {
        printed.trySend("$ ".encodeToByteArray())
        thread(isDaemon = true) {
            val buffer = ByteArray(4096)
            while (true) {
                val n = process.inputStream.read(buffer)
                if (n < 0) break
                printed.trySend(buffer.copyOf(n))
            }
            state.value = TerminalState.Closed(process.waitFor())
        }
    }

    override suspend fun write(bytes: ByteArray) {
        val text = bytes.decodeToString()
        // The screen echo turns each CR into CR LF. sh gets LF instead, because it runs a line
        // only once a newline arrives.
        printed.trySend(text.replace("\r", "\r\n").encodeToByteArray())
        process.outputStream.write(text.replace('\r', '\n').encodeToByteArray())
        process.outputStream.flush()
    }

    override suspend fun resize(size: PtySize) = Unit

    override suspend fun close() {
        process.destroy()
    }
}
