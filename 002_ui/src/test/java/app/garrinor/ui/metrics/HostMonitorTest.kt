/*
 * Runs the host monitor over a real SSH connection to a test server whose exec commands go through
 * runLocally to this machine's shell, so the parsed metrics are this machine's own. The test
 * connects a ConnectionController and polls twice with a clock it sets by hand. It then attaches a
 * watched shell and checks that the monitor's exec hook and its toolbar action go away, while the
 * last sample stays.
 */
package app.garrinor.ui.metrics

import app.garrinor.shared.ssh.ExecResult
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.connection.sshHost
import app.garrinor.ui.connection.until
import app.garrinor.ui.runbook.ShellSession
import app.garrinor.ui.session.Session
import app.garrinor.ui.session.SessionPane
import app.garrinor.ui.terminal.ToolbarAction
import app.garrinor.ui.terminal.toolbarActionEnabled
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Runs [command] in this machine's `sh`, as the server's login shell would. */
internal fun runLocally(command: String): ExecResult {
    // Standard error is discarded, so only standard output reaches the result, and its error field
    // is always empty.
    val process = ProcessBuilder("sh", "-c", command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    // Output is read to the end before waitFor, so the process cannot stall on a full output pipe
    // while the test waits for it.
    val out = process.inputStream.bufferedReader().readText()
    return ExecResult(process.waitFor(), out, "")
}

class HostMonitorTest {
    @TempDir
    lateinit var dir: Path
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    @Test
    fun `the monitor reads this machine over the session's connection, and a watched session offers none`() {
        TestSshServer(exec = ::runLocally).use { server ->
            val controller = ConnectionController(TestTransport(dir).transport, scope)
            controller.connect(sshHost(server), SshAuth.Password("secret"))
            until("connected") { controller.uiState is ConnectionUiState.Connected }
            val session = Session("s", SessionPane("p", "h", controller, "web", ""))
            assertTrue(toolbarActionEnabled(ToolbarAction.Monitor, session, resting = false))

            var clock = 1_000L
            // The exec lambda reads metricsExec on every poll, so once it becomes null the monitor
            // gets null back; the clock lambda returns the variable the test moves.
            val monitor = HostMonitor({ command -> controller.metricsExec?.invoke(command) }, { clock })
            runBlocking { monitor.poll() }
            assertIs<MetricsAvailability.Sampling>(monitor.availability, monitor.availability.toString())
            val metrics = monitor.metrics!!
            assertTrue(metrics.load1 >= 0f && metrics.cpuCount >= 1 && metrics.memoryTotalBytes > 0 && metrics.disks.isNotEmpty(), "$metrics")
            assertTrue(monitor.uptimeSeconds > 0)
            // The second poll comes five seconds later and adds a second point to the load
            // history.
            clock = 6_000L
            runBlocking { monitor.poll() }
            assertEquals(6_000L, monitor.lastPollAtMs)
            assertEquals(2, monitor.history.load.size)
            val last = monitor.metrics

            // Attaching a watched session withdraws metricsExec from the controller.
            controller.attach(ShellSession(), watched = true)
            assertNull(controller.metricsExec)
            until("the watched pane offers no monitor") { !toolbarActionEnabled(ToolbarAction.Monitor, session, resting = false) }
            // The last sample stays in view under the failure.
            runBlocking { monitor.poll() }
            // With nothing to run the command, the poll fails with a null detail, but the metrics
            // keep their earlier value.
            assertEquals(MetricsAvailability.Failed(null), monitor.availability)
            assertEquals(last, monitor.metrics)
            controller.close()
        }
    }
}
