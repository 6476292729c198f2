/*
 * Shows the monitor in both forms, the mobile sheet and the desktop dialog, against a test server
 * that answers the metrics command with a bare host's output. The load rises by one on each poll.
 * Because the polls run live, waitForText allows up to fifteen seconds for each string. Switching
 * between sheet and dialog is a state flip inside the same content, so both read the same
 * connected controller.
 */
package app.garrinor.ui.metrics

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import app.garrinor.shared.ssh.ExecResult
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.connection.sshHost
import app.garrinor.ui.connection.until
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.mobile.MobileHostMonitorSheet
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class HostMonitorUiTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Substring matching lets a label be found inside a longer text node.
     */
    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 15_000) {
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun `the sheet and the dialog show a bare host's load, memory and disks, update them, and mark the missing parts`() = runComposeUiTest {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Each poll the load climbs by one.
        val polls = AtomicInteger()
        val answer = { command: String ->
            if (command == METRICS_SCRIPT) ExecResult(0, bareHostOutput("${polls.incrementAndGet()}.00 0.40 0.30"), "") else ExecResult(127, "", "")
        }
        TestSshServer(exec = answer).use { server ->
            val controller = ConnectionController(TestTransport(dir).transport, scope)
            controller.connect(sshHost(server), SshAuth.Password("secret"))
            until("connected") { controller.uiState is ConnectionUiState.Connected }
            var desktop by mutableStateOf(false)
            var dismissed = 0
            setContent {
                GarrinorTheme(ThemeMode.NIGHT_SEA) {
                    CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())) {
                        // A fixed 600 by 1400 dp box gives the sheet and the dialog the same room
                        // in both halves of the test.
                        Box(Modifier.size(600.dp, 1400.dp)) {
                            if (desktop) HostMonitorDialog(controller) { dismissed++ } else MobileHostMonitorSheet(controller) { dismissed++ }
                        }
                    }
                }
            }
            // The load line uses the default locale's decimal mark and two spaces between values;
            // in an English locale, n = 2 gives "2.00  0.40  0.30".
            val load = { n: Int -> String.format(Locale.getDefault(), "%.2f  %.2f  %.2f", n.toFloat(), 0.4f, 0.3f) }
            waitForText(load(1))
            // From bareHostOutput, used memory is 2000000 minus 1000000 available kB, which is
            // 1,024,000,000 bytes, out of 2,048,000,000 bytes; the view shows both in 1024-based
            // units.
            waitForText("976.5 MB of 1.9 GB")
            // Only /data is listed, because the overlay root is filtered out, as HostSampleTest
            // also checks.
            waitForText("/data")
            // An uptime of 7260.31 seconds is 2 hours and 1 minute.
            waitForText("Up 2h 1m")
            waitForText("No container runtime answers on this host.")
            waitForText("systemd isn't running on this host.")
            waitForText("No system log this user can read.")
            // A load of 2 can only come from the second poll, so this shows that the view
            // refreshes.
            waitForText(load(2))

            // Flipping the flag recomposes the content as the dialog on the same controller.
            desktop = true
            waitForText("/data")
            waitForText("systemd isn't running on this host.")
            onNodeWithContentDescription("Close").performClick()
            // A single Close click calls the dismiss callback exactly once.
            assertEquals(1, dismissed)
        }
        scope.cancel()
    }
}
