/*
 * Tests mosh setup in three parts: running the mosh-server command over SSH and parsing its reply
 * into a port and key, sorting its failures into reasons, and watching mosh-client output for the
 * no-UDP message. The first test uses one server and one connection for every case. Its reply is
 * swapped between calls through a variable the server's exec lambda captures.
 */
package app.garrinor.shared.mosh

import app.garrinor.shared.ssh.ExecResult
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class MoshBootstrapTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `mosh-server answers map to a session or to their reasons`() = runBlocking<Unit> {
        // The exec lambda reads this variable on every call, so reassigning it sets the next
        // reply. The lambda also asserts that each command sent is Mosh.SERVER_COMMAND.
        var reply = ExecResult(0, "", "")
        TestSshServer(exec = { command -> reply.also { assertEquals(Mosh.SERVER_COMMAND, command) } }).use { server ->
            val connection = TestTransport(dir).transport.connect(server.target(), SshAuth.Password("secret"))
            // The CONNECT line sits between blank lines and carriage returns, and the version
            // banner is on stderr. The parser still finds 60001 as the port and the token after it
            // as the key.
            reply = ExecResult(0, "\r\nMOSH CONNECT 60001 4NeCCgvZFe2RnPgrcU1PQw\r\n", "mosh-server (mosh 1.4.0)")
            assertEquals(MoshSession(60001, "4NeCCgvZFe2RnPgrcU1PQw"), Mosh.bootstrap(connection))
            val cases = listOf(
                ExecResult(127, "", "sh: 1: mosh-server: not found") to MoshSetupException.Reason.SERVER_NOT_INSTALLED,
                ExecResult(1, "", "mosh-server needs a UTF-8 native locale to run.") to
                    MoshSetupException.Reason.LOCALE_UNSUPPORTED,
                ExecResult(1, "", "") to MoshSetupException.Reason.BOOTSTRAP_FAILED,
            )
            // Exit 127 with "not found" maps to not installed, the UTF-8 locale message maps to
            // locale unsupported, and a plain failure with no output maps to the generic reason.
            for ((result, reason) in cases) {
                reply = result
                assertEquals(reason, assertFailsWith<MoshSetupException> { Mosh.bootstrap(connection) }.reason)
            }
            // With no output there is no detail to show.
            assertEquals(null, assertFailsWith<MoshSetupException> { Mosh.bootstrap(connection) }.detail)
            connection.disconnect()
        }
    }

    @Test
    fun `mosh-client saying no UDP came back fails the output, also split over two reads`() = runBlocking<Unit> {
        // The message is cut mid-word across two chunks, so detection must look across read
        // boundaries rather than inside each chunk alone.
        val reads = flowOf("mosh: Nothing received from ser".toByteArray(), "ver on UDP port 60001.".toByteArray())
        // The flow does nothing until collected, so collect() is what raises the failure.
        val failure = assertFailsWith<MoshSetupException> { Mosh.failOnNoUdp(reads, 60001).collect() }
        assertEquals(MoshSetupException.Reason.UDP_UNREACHABLE, failure.reason)
    }
}
