/*
 * Implements SshConnection on a logged-in MINA ClientSession. Every blocking open runs through
 * openInterruptible, so cancellation interrupts the wait and closes anything opened too late to
 * hand back. Channel ends are awaited with awaitClosed, which suspends instead of blocking a
 * thread. Port forwards pair a MINA forwarding tracker on a loopback port with a CountingRelay,
 * and the Forward handle closes both. Shells are handed to StreamShellChannel as the channel's
 * streams plus callbacks for resize, exit and close.
 */
package app.garrinor.shared.ssh

import app.garrinor.shared.sftp.SftpClient
import app.garrinor.shared.sftp.SshdSftpClient
import app.garrinor.shared.tunnel.TunnelDirection
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.apache.sshd.client.channel.ClientChannel
import org.apache.sshd.client.channel.PtyCapableChannelSession
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.SshConstants
import org.apache.sshd.common.util.net.SshdSocketAddress
import org.apache.sshd.sftp.client.SftpClientFactory

/** An [SshConnection] over a logged-in MINA session. */
internal class SshdConnection(private val session: ClientSession) : SshConnection {
    /**
     * Output and error are collected in memory until the channel closes, then decoded as UTF-8.
     */
    override suspend fun exec(command: String): ExecResult {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        return session.createExecChannel(command).use { channel ->
            channel.out = out
            channel.err = err
            // No close callback is needed: the enclosing use closes the channel on every way out.
            openInterruptible { channel.open().verify(OPEN_TIMEOUT) }
            // The streams and exit status are read only after the channel has closed.
            awaitClosed(channel)
            ExecResult(channel.exitStatus, out.toString(Charsets.UTF_8), err.toString(Charsets.UTF_8))
        }
    }

    override suspend fun openShell(size: PtySize, command: String?): ShellChannel {
        // Shell and exec channels share PtyCapableChannelSession, so one terminal setup serves
        // both.
        val channel: PtyCapableChannelSession =
            if (command == null) session.createShellChannel() else session.createExecChannel(command)
        channel.setUsePty(true)
        channel.setPtyType("xterm-256color")
        channel.setPtyColumns(size.cols)
        channel.setPtyLines(size.rows)
        // Pixel sizes are 0 unless the caller gives them.
        channel.setPtyWidth(size.widthPx)
        channel.setPtyHeight(size.heightPx)
        // If the caller is cancelled after the open has completed, the channel is closed
        // gracefully instead of being left open.
        openInterruptible({ channel.close(false) }) { channel.open().verify(OPEN_TIMEOUT) }
        // invertedOut is what the server prints and invertedIn what it reads. MINA's
        // sendWindowChange takes columns, lines, height and width, so height comes before width.
        return StreamShellChannel(
            channel.invertedOut,
            channel.invertedIn,
            onResize = { channel.sendWindowChange(it.cols, it.rows, it.heightPx, it.widthPx) },
            awaitExit = {
                awaitClosed(channel)
                channel.exitStatus
            },
            onClose = { channel.close(false) },
        )
    }

    /**
     * An SFTP client that finishes opening after the caller was cancelled is closed.
     */
    override suspend fun openSftp(): SftpClient =
        SshdSftpClient(openInterruptible({ it.close() }) { SftpClientFactory.instance().createSftpClient(session) })

    /**
     * MINA forwards between a loopback port and the far end; a [CountingRelay] in front of it (or,
     * for remote forwards, behind it) counts the bytes each way.
     */
    override suspend fun forward(
        direction: TunnelDirection,
        bindHost: String,
        bindPort: Int,
        destHost: String?,
        destPort: Int?,
    ): PortForward = openInterruptible({ it.close() }) {
        // Port 0 lets MINA pick a free loopback port. The caller's bind address goes to the relay,
        // not to the tracker.
        val loopback = SshdSocketAddress("127.0.0.1", 0)
        when (direction) {
            TunnelDirection.Local, TunnelDirection.Dynamic -> {
                // Local needs destHost and destPort, and the `!!` throws before anything is opened
                // when they are missing.
                val tracker = if (direction == TunnelDirection.Local) {
                    session.createLocalPortForwardingTracker(loopback, SshdSocketAddress(destHost!!, destPort!!))
                } else {
                    session.createDynamicPortForwardingTracker(loopback)
                }
                // If the relay can't bind, for example because the port is taken, the tracker is
                // closed so no forward is left behind.
                val relay = try {
                    CountingRelay(bindHost, bindPort, "127.0.0.1", tracker.boundAddress.port)
                } catch (e: Exception) {
                    tracker.close()
                    throw e
                }
                // Bytes read from local clients went out through the session, so they count up.
                Forward(relay.port, relay.fromAccepted, relay.fromTarget, relay, tracker)
            }
            TunnelDirection.Remote -> {
                // The relay listens on loopback and connects to the destination, and the server's
                // forward delivers into it.
                val relay = CountingRelay("127.0.0.1", 0, destHost!!, destPort!!)
                val tracker = try {
                    session.createRemotePortForwardingTracker(
                        SshdSocketAddress(bindHost, bindPort), SshdSocketAddress("127.0.0.1", relay.port),
                    )
                } catch (e: Exception) {
                    // If the server refuses the forward, the relay is closed.
                    relay.close()
                    throw e
                }
                // Counters swap here: connections arrive from the server, so bytes read from the
                // destination are what went out through the session.
                Forward(tracker.boundAddress.port, relay.fromTarget, relay.fromAccepted, relay, tracker)
            }
        }
    }

    override suspend fun measureRoundTrip(): Long = runInterruptible(Dispatchers.IO) {
        // The buffer holds the request name plus 16 spare bytes.
        val buffer = session.createBuffer(SshConstants.SSH_MSG_GLOBAL_REQUEST, KEEPALIVE_REQUEST.length + 16)
        buffer.putString(KEEPALIVE_REQUEST)
        // want-reply is true, so the server has to answer and the time covers a full round trip.
        buffer.putBoolean(true)
        val start = System.nanoTime()
        // A failure reply times the trip as well as a success.
        session.request(KEEPALIVE_REQUEST, buffer, OPEN_TIMEOUT)
        (System.nanoTime() - start) / 1_000_000
    }

    // Disconnects even for a caller that is already cancelled.
    override suspend fun disconnect() = withContext(NonCancellable + Dispatchers.IO) {
        // Waits at most 30 s for the close and ignores the result.
        session.close(false).await(OPEN_TIMEOUT)
        Unit
    }

    /**
     * Pairs the counters with the two resources that carry the traffic.
     */
    private class Forward(
        override val boundPort: Int,
        private val up: AtomicLong,
        private val down: AtomicLong,
        private val relay: Closeable,
        private val tracker: Closeable,
    ) : PortForward {
        /**
         * Read live from the relay's counters.
         */
        override val bytesUp: Long get() = up.get()
        override val bytesDown: Long get() = down.get()

        /**
         * The relay closes first and ends the counted connections, then the tracker stops MINA's
         * forward.
         */
        override fun close() {
            relay.close()
            tracker.close()
        }
    }

    private companion object {
        /**
         * Bounds opens, round trips and the disconnect wait.
         */
        val OPEN_TIMEOUT: Duration = Duration.ofSeconds(30)
    }
}

/**
 * [runInterruptible] on [Dispatchers.IO] for a [block] that opens something: when the caller is
 * cancelled before it gets what was opened, [close] closes it. A cancelled caller sees the
 * cancellation, also where [block] let the interrupt out as an IOException, as MINA's waits do.
 */
internal suspend fun <T : Any> openInterruptible(close: suspend (T) -> Unit = {}, block: () -> T): T {
    // Set inside the block so the catch knows whether the open finished before the failure.
    var opened: T? = null
    try {
        return runInterruptible(Dispatchers.IO) { block().also { opened = it } }
    } catch (e: Throwable) {
        // This runs only when block returned and the cancellation came after it.
        opened?.let { close(it) }
        // A cancelled caller gets CancellationException instead of e, even when MINA raised the
        // interrupt as an IOException. Otherwise e is rethrown as it is.
        currentCoroutineContext().ensureActive()
        throw e
    }
}

/** Waits until [channel] has closed; unlike MINA's waitFor, the wait can be cancelled. */
private suspend fun awaitClosed(channel: ClientChannel) =
    suspendCancellableCoroutine { waiter -> channel.addCloseFutureListener { waiter.resume(Unit) } }
