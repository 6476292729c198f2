/*
 * Defines the SSH layer's contracts: a transport that logs in to a target through its jump chain,
 * and the connection it returns. The connection runs commands, shells, SFTP and port forwards, and
 * returns the terminal stream and forward handles. PtySize and ExecResult carry the values passed
 * in and out.
 */
package app.garrinor.shared.ssh

import app.garrinor.shared.sftp.SftpClient
import app.garrinor.shared.tunnel.TunnelDirection
import java.io.Closeable
import kotlinx.coroutines.flow.Flow

/** Opens SSH sessions. */
interface SshTransport {
    /**
     * Opens a logged-in session to [target], through its jump chain.
     *
     * @throws SshHostKeyRejectedException when a host key is not trusted
     * @throws SshAuthenticationException when the login fails
     * @throws SshConnectionException when a server can't be reached
     */
    suspend fun connect(target: SshTarget, auth: SshAuth): SshConnection
}

/** A logged-in SSH session. */
interface SshConnection {
    /** Runs [command] without a terminal and waits for it to end. */
    suspend fun exec(command: String): ExecResult

    /** A login shell on a terminal of [size], or [command] run on such a terminal. */
    suspend fun openShell(size: PtySize, command: String? = null): ShellChannel

    /** An SFTP session on this connection. */
    suspend fun openSftp(): SftpClient

    /**
     * Starts a port forward. Local and dynamic forwards listen on [bindHost]:[bindPort] here,
     * remote ones on the server; port 0 picks a free port. Dynamic forwards are a SOCKS proxy and
     * take no destination.
     */
    suspend fun forward(
        direction: TunnelDirection,
        bindHost: String,
        bindPort: Int,
        destHost: String? = null,
        destPort: Int? = null,
    ): PortForward

    /** Time in ms for one request to the server and its reply. */
    suspend fun measureRoundTrip(): Long

    suspend fun disconnect()
}

/** A terminal stream: a shell, a serial line, a telnet or mosh session. */
interface ShellChannel {
    /** What the far end prints; it completes when the channel closes. Collect it once. */
    val output: Flow<ByteArray>

    /**
     * Sends [bytes] to the far end as input.
     */
    suspend fun write(bytes: ByteArray)

    /**
     * Tells the far end the terminal's new size.
     */
    suspend fun resize(size: PtySize)

    /** Waits for the far end to finish; its exit status, when it tells one. */
    suspend fun exitStatus(): Int?

    suspend fun close()
}

/** A running port forward; [bytesUp] went out through the session, [bytesDown] came back. */
interface PortForward : Closeable {
    /**
     * The port actually listening; with bindPort 0 it is the one picked.
     */
    val boundPort: Int
    /**
     * Totals at the time of reading; in SshdConnection each read returns the current count.
     */
    val bytesUp: Long
    val bytesDown: Long
}

/** A terminal's size in cells and in pixels. */
data class PtySize(
    val cols: Int,
    val rows: Int,
    val widthPx: Int = 0,
    val heightPx: Int = 0,
)

/** What a command printed and how it ended; [exitCode] is null when the server told none. */
data class ExecResult(
    val exitCode: Int?,
    val stdout: String,
    val stderr: String,
)
