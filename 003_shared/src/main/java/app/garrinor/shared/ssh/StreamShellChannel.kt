/*
 * Exposes a pair of blocking streams as a coroutine shell channel, moving every blocking read,
 * write, resize and close onto the IO dispatcher. Output is pulled lazily as a flow, each chunk a
 * fresh copy of what one read returned; the transport-supplied lambdas decide what a resize, the
 * exit status and a close do.
 */
package app.garrinor.shared.ssh

import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * A [ShellChannel] over a pair of blocking streams; the transports supply what a resize, the exit
 * status and closing mean for them.
 */
internal class StreamShellChannel(
    private val input: InputStream,
    private val sink: OutputStream,
    private val onResize: (PtySize) -> Unit = {},
    private val awaitExit: suspend () -> Int? = { null },
    private val onClose: () -> Unit,
) : ShellChannel {
    override val output: Flow<ByteArray> = flow {
        // Reused for every read, which is why each emitted chunk is a copy cut to the bytes read.
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buffer)
            // A read of -1 means the stream ended and completes the flow; a read of 0 emits
            // nothing and reads again.
            if (n < 0) break
            if (n > 0) emit(buffer.copyOf(n))
        }
    }.flowOn(Dispatchers.IO)

    override suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
        // Flushed after every write so typed input reaches the remote side at once rather than
        // waiting in a buffer.
        sink.write(bytes)
        sink.flush()
    }

    override suspend fun resize(size: PtySize) = withContext(Dispatchers.IO) { onResize(size) }

    override suspend fun exitStatus(): Int? = awaitExit()

    // Closes even for a caller that is already cancelled.
    override suspend fun close() = withContext(NonCancellable + Dispatchers.IO) { onClose() }
}
