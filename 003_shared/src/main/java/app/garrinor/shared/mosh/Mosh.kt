/*
 * Starts a mosh session in two steps. First, bootstrap runs mosh-server over an existing SSH
 * connection, and sessionOf reads the port and key from its output. Then open starts the local
 * mosh-client on a pseudo-terminal and wraps it as a ShellChannel. Setup failures arrive as
 * MoshSetupException with a Reason, including one raised later from the output flow when UDP never
 * answers.
 */
package app.garrinor.shared.mosh

import app.garrinor.shared.ssh.ExecResult
import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.ssh.ShellChannel
import app.garrinor.shared.ssh.SshConnection
import app.garrinor.shared.ssh.StreamShellChannel
import app.garrinor.shared.ssh.openInterruptible
import com.pty4j.PtyProcessBuilder
import com.pty4j.WinSize
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runInterruptible

/** Why a mosh session could not start; [detail] is the server's output or the UDP port. */
class MoshSetupException(val reason: Reason, val detail: String? = null) :
    IOException("mosh: $reason${detail?.let { ": $it" }.orEmpty()}") {
    enum class Reason { SERVER_NOT_INSTALLED, LOCALE_UNSUPPORTED, UDP_UNREACHABLE, BOOTSTRAP_FAILED }
}

/** What mosh-server answered: the UDP [port] it listens on and the session [key]. */
data class MoshSession(val port: Int, val key: String)

/**
 * Mosh: `mosh-server` is started over an SSH session, then the local `mosh-client` takes over
 * over UDP, on a pseudo-terminal.
 */
object Mosh {
    /**
     * -l LANG=C.UTF-8 asks the server for a UTF-8 locale, which is why sessionOf treats a locale
     * complaint as a separate reason.
     */
    const val SERVER_COMMAND = "mosh-server new -s -c 256 -l LANG=C.UTF-8"

    /**
     * Matches the server's answer line: MOSH CONNECT 60001 followed by the key gives port 60001
     * and that key.
     */
    private val CONNECT = Regex("""MOSH CONNECT (\d+) (\S+)""")

    /** The words mosh-client shows while no UDP packet has come back from the server. */
    private const val NO_UDP = "Nothing received from server on UDP port"

    /** Starts mosh-server over [connection]. */
    suspend fun bootstrap(connection: SshConnection): MoshSession = sessionOf(connection.exec(SERVER_COMMAND))

    /** Reads mosh-server's answer, or the reason it gave none. */
    fun sessionOf(result: ExecResult): MoshSession {
        // Both streams are searched, so the answer or the error is found on whichever one the
        // server used.
        val output = (result.stdout + "\n" + result.stderr).trim()
        CONNECT.find(output)?.let { return MoshSession(it.groupValues[1].toInt(), it.groupValues[2]) }
        val reason = when {
            // Exit code 127 is the shell's command-not-found; the regex catches the same message
            // when the exit code differs.
            result.exitCode == 127 || Regex("mosh-server.*not found|not found.*mosh-server").containsMatchIn(output) ->
                MoshSetupException.Reason.SERVER_NOT_INSTALLED
            output.contains("UTF-8") && output.contains("locale", ignoreCase = true) ->
                MoshSetupException.Reason.LOCALE_UNSUPPORTED
            else -> MoshSetupException.Reason.BOOTSTRAP_FAILED
        }
        throw MoshSetupException(reason, output.ifEmpty { null })
    }

    /**
     * Starts mosh-server over [connection] and hands the session to mosh-client for [address]. The
     * output fails with [MoshSetupException.Reason.UDP_UNREACHABLE] when no UDP reply comes.
     */
    suspend fun open(connection: SshConnection, address: String, size: PtySize): ShellChannel {
        val session = bootstrap(connection)
        // The pseudo-terminal work starts only after bootstrap has succeeded. The command gives
        // the address and port to sh as $0 and $1, so they pass as words and are never parsed as
        // shell text; the address is first resolved to a numeric one.
        return openInterruptible({ it.close() }) {
            // The terminal gets its size before mosh-client starts: it can't start on a 0x0 one,
            // and the pseudo-terminal may not have its first size yet.
            val command = arrayOf(
                "/bin/sh", "-c", "stty cols ${size.cols} rows ${size.rows} && exec mosh-client \"$0\" \"$1\"",
                InetAddress.getByName(address).hostAddress, session.port.toString(),
            )
            // The session key reaches mosh-client through MOSH_KEY in its environment, not on its
            // command line.
            val process = PtyProcessBuilder(command)
                .setEnvironment(System.getenv() + mapOf("MOSH_KEY" to session.key, "TERM" to "xterm-256color"))
                .setInitialColumns(size.cols)
                .setInitialRows(size.rows)
                .start()
            val stream = StreamShellChannel(
                process.inputStream,
                process.outputStream,
                onResize = { process.winSize = WinSize(it.cols, it.rows) },
                awaitExit = { runInterruptible(Dispatchers.IO) { process.waitFor() } },
                onClose = { process.destroy() },
            )
            object : ShellChannel by stream {
                // Only output is replaced; input, resize, exit and close go to the stream channel
                // as they are.
                override val output: Flow<ByteArray> = failOnNoUdp(stream.output, session.port)
            }
        }
    }

    /**
     * [output], failing with [MoshSetupException.Reason.UDP_UNREACHABLE] once mosh-client says that
     * nothing came back on UDP [port]. The words may come split over two reads: the end of the one
     * before is kept.
     */
    internal fun failOnNoUdp(output: Flow<ByteArray>, port: Int): Flow<ByteArray> {
        var tail = ""
        return output.onEach { chunk ->
            val text = tail + String(chunk, Charsets.UTF_8)
            if (text.contains(NO_UDP)) {
                throw MoshSetupException(MoshSetupException.Reason.UDP_UNREACHABLE, port.toString())
            }
            // Keeping the last NO_UDP.length characters is enough: if one chunk ends in Nothing
            // rec, the next chunk's eived from completes the phrase in text.
            tail = text.takeLast(NO_UDP.length)
        }
    }
}
