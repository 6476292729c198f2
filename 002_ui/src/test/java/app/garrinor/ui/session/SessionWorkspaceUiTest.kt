/*
 * Drives the session workspace through Compose against a local test SSH server. First it splits a
 * live pane and confirms closing the new blank one through the close dialog. Then it opens a
 * second tab whose password login is refused and checks that the error line shows. Last it plays a
 * one-event recording until the ended message appears. Every step waits on a visible state, either
 * tab.panes or a text node, rather than sleeping.
 */
package app.garrinor.ui.session

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.shared.terminal.Asciicast
import app.garrinor.shared.terminal.AsciicastEvent
import app.garrinor.ui.app.PendingClose
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.sshHost
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

/** Generous: each wait ends as soon as its condition holds, so only a busy machine uses it up. */
private const val WAIT_MS = 60_000L

@OptIn(ExperimentalTestApi::class)
class SessionWorkspaceUiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a pane splits off, closes after the confirm, a refused login shows its error line, a played recording its end`() = runComposeUiTest {
        // On the UI thread, as the app's rememberCoroutineScope: a pane's state written from another
        // thread could be missed by the composition, which then kept showing "Connecting…".
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        TestSshServer().use { server ->
            val transport = TestTransport(dir, answers = null).transport
            var n = 0
            // Pane ids come out as id-0, id-1 and so on. Each pane gets its own
            // ConnectionController on the main-thread scope.
            val sessions = SessionsController({ "id-${n++}" }, { ConnectionController(transport, scope) })
            val tab = sessions.openSsh(sshHost(server), SshAuth.Password("secret"))
            setContent {
                GarrinorTheme(ThemeMode.NIGHT_SEA) {
                    CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())) {
                        // pending holds the close request that SessionWorkspace reports.
                        // PendingCloseDialog shows it, and its dismiss callback clears it.
                        var pending by remember { mutableStateOf<PendingClose?>(null) }
                        Box(Modifier.size(900.dp, 600.dp)) {
                            SessionWorkspace(sessions, { pending = it }, {})
                            PendingCloseDialog(sessions, pending) { pending = null }
                        }
                    }
                }
            }
            // Splitting is tried only once the first pane's terminal is live.
            waitUntil(timeoutMillis = WAIT_MS) { tab.focusedPane.liveTerminal != null }
            onNodeWithContentDescription("Split right").performClick()
            waitUntil(timeoutMillis = WAIT_MS) { tab.panes.size == 2 }
            // The split-off pane starts blank, so it shows the prompt to connect a host rather
            // than a terminal.
            waitUntil(timeoutMillis = WAIT_MS) { onAllNodes(hasText("Connect a host into this pane.")).fetchSemanticsNodes().isNotEmpty() }
            // The pane's close icon only raises the confirm dialog through the pending callback.
            // The dialog's Close pane button then confirms, and only after that does the pane
            // count drop back to 1.
            onNodeWithContentDescription("Close pane").performClick()
            onNodeWithText("Close pane").performClick()
            waitUntil(timeoutMillis = WAIT_MS) { tab.panes.size == 1 }

            // A different host id with the wrong password opens another tab whose login is
            // refused. That tab stays open with its error, so two tabs remain.
            sessions.openSsh(sshHost(server, id = "other"), SshAuth.Password("wrong"))
            waitUntil(timeoutMillis = WAIT_MS) {
                onAllNodes(hasText("Connection failed", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            assertEquals(2, sessions.tabs.size)

            // A played-back recording that ends is a session ended, not a connection lost.
            sessions.openPlayer("rec", Asciicast(80, 24, null, listOf(AsciicastEvent(0.1, "o", "hi"))))
            waitUntil(timeoutMillis = WAIT_MS) { onAllNodes(hasText("The session ended.")).fetchSemanticsNodes().isNotEmpty() }
        }
        scope.cancel()
    }
}
