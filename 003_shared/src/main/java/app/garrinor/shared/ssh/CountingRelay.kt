/*
 * A local TCP relay that accepts on one address and opens a fresh connection to the target for
 * each client. It copies bytes both ways on dedicated threads and adds them to two counters. The
 * accept loop runs on its own daemon thread from construction. Each client gets a serving thread
 * that pumps client-to-target itself and target-to-client on a second thread. close stops
 * accepting and closes every tracked socket, which ends all pumps.
 */
package app.garrinor.shared.ssh

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Listens on [bindHost]:[bindPort] and joins each connection to a new one to [toHost]:[toPort],
 * counting the bytes read from either side.
 */
internal class CountingRelay(
    bindHost: String,
    bindPort: Int,
    private val toHost: String,
    private val toPort: Int,
) : Closeable {
    /**
     * Binding happens in the constructor, so a taken port fails construction before the accept
     * thread starts.
     */
    private val server = ServerSocket(bindPort, 50, InetAddress.getByName(bindHost))
    /**
     * A concurrent set, because serving threads add and remove sockets while close iterates it.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    /**
     * Read after binding, so with bindPort 0 it is the port the system picked.
     */
    val port: Int = server.localPort

    /** Bytes read from the connections accepted here. */
    val fromAccepted = AtomicLong()

    /** Bytes read from the connections made to [toHost]. */
    val fromTarget = AtomicLong()

    init {
        thread(isDaemon = true, name = "relay-$port") {
            while (true) {
                val accepted = try {
                    // accept throws once close has closed the server socket, and that ends the
                    // loop.
                    server.accept()
                } catch (_: IOException) {
                    break
                }
                thread(isDaemon = true) { serve(accepted) }
            }
        }
    }

    /**
     * Both sockets are tracked so close can reach connections still in progress.
     */
    private fun serve(accepted: Socket) {
        sockets += accepted
        try {
            Socket(toHost, toPort).use { target ->
                sockets += target
                // Each direction has its own thread, so a read blocked on one side doesn't stall
                // the other. join waits for the target to stop sending before use closes the
                // target socket.
                val back = thread(isDaemon = true) { pump(target, accepted, fromTarget) }
                pump(accepted, target, fromAccepted)
                back.join()
                sockets -= target
            }
        } catch (_: IOException) {
            // The target refused: the accepted connection is dropped.
        } finally {
            sockets -= accepted
            accepted.close()
        }
    }

    /** Copies until [from] ends, then half-closes [to]; on an error both close. */
    private fun pump(from: Socket, to: Socket, count: AtomicLong) {
        val buffer = ByteArray(16 * 1024)
        try {
            val input = from.getInputStream()
            val output = to.getOutputStream()
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                output.write(buffer, 0, n)
                count.addAndGet(n.toLong())
            }
            // The half-close passes end of stream on, so the other side's reader sees -1 while
            // data can still flow the other way.
            to.shutdownOutput()
        } catch (_: IOException) {
            // Closing both sockets makes the opposite pump fail or end too.
            from.close()
            to.close()
        }
    }

    override fun close() {
        server.close()
        // Each close is caught on its own, so one failing socket doesn't leave the rest open.
        sockets.forEach { runCatching { it.close() } }
    }
}
