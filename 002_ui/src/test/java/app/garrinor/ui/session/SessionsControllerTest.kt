/*
 * Exercises SessionsController and its helpers against a local test SSH server. The first test
 * covers opening a tab, splitting a pane, connecting the new pane, broadcasting lines to selected
 * panes, and closing a pane and then the tab. The second test mirrors typing between two panes
 * while pane sync is bound and checks that the mirroring stops once it is unbound. The third test
 * checks that the desktop assistant gets no terminal while the front host's AI policy, read from
 * the vault through HostManagerController, is Off.
 */
package app.garrinor.ui.session

import app.garrinor.shared.ai.AiPolicy
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.shared.vault.putAs
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.connection.sshHost
import app.garrinor.ui.connection.until
import app.garrinor.ui.desktop.assistantTerminal
import app.garrinor.ui.host.HOST_KIND
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.host.testVault
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SessionsControllerTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Every ConnectionController in a test runs on this scope, which is cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    @Test
    fun `tabs open, split, connect a pane, broadcast to the selected panes and close`() {
        TestSshServer().use { server ->
            val transport = TestTransport(dir).transport
            var n = 0
            val opened = mutableListOf<String>()
            // The trailing callback receives each host id that gets opened, collected in opened.
            val sessions = SessionsController({ "id-${n++}" }, { ConnectionController(transport, scope) }) { opened += it }
            val host = sshHost(server)
            val tab = sessions.openSsh(host, SshAuth.Password("secret"))
            assertEquals(tab, sessions.active)
            until("first pane live") { tab.focusedPane.liveTerminal != null }
            // One connect has produced exactly one entry.
            assertEquals(listOf(host.id), opened)

            // split returns the new pane's id, or null. The two cells then share the row at 0.5
            // each.
            val blank = sessions.split(tab.id, tab.focusedPane.id, PaneEdge.Right)!!
            assertTrue(tab.pane(blank)!!.isBlank)
            assertEquals(listOf(0.5f, 0.5f), tab.rows.single().cells.map { it.weight })
            sessions.openInPane(tab.id, blank, host, SshAuth.Password("secret"))
            until("second pane live") { tab.panes.all { it.liveTerminal != null } }

            // Broadcast reaches the selected panes only, and runs the line there.
            val targets = broadcastTargets(sessions)
            val broadcast = BroadcastController()
            // Only the new pane is selected, so send reports one pane reached.
            broadcast.toggle(blank)
            assertEquals(1, broadcast.send("echo hi", targets))
            val second = tab.pane(blank)!!.liveTerminal!!
            // The line goes out with its Enter, so the far shell records it as an executed
            // command.
            until("sent with its Enter") { second.executedCommands == listOf("echo hi") }
            assertTrue(tab.panes.first().liveTerminal!!.executedCommands.isEmpty())
            broadcast.selectAll(targets)
            // After selectAll, both panes of the tab are targets.
            assertEquals(2, broadcast.send("pwd", targets))

            sessions.closePane(tab.id, blank)
            assertEquals(1, tab.panes.size)
            // The surviving cell takes the whole row again, with weight 1.
            assertEquals(1f, tab.rows.single().cells.single().weight)
            // The pane leaves the tab at once, but its session ends later, hence the wait.
            until("closed pane's session ended") { second.isLive.not() }
            sessions.close(tab.id)
            assertTrue(sessions.tabs.isEmpty())
            assertNull(sessions.active)
        }
    }

    @Test
    fun `pane sync mirrors typing to the tab's other panes while it is on`() {
        TestSshServer().use { server ->
            val transport = TestTransport(dir).transport
            var n = 0
            val sessions = SessionsController({ "id-${n++}" }, { ConnectionController(transport, scope) })
            val host = sshHost(server)
            val tab = sessions.openSsh(host, SshAuth.Password("secret"))
            // The wait below expects two panes, so opening into an id the tab lacks adds a second
            // pane.
            sessions.openInPane(tab.id, "p2", host, SshAuth.Password("secret"))
            until("both live") { tab.panes.size == 2 && tab.panes.all { it.liveTerminal != null } }
            // a and b follow the order of tab.panes.
            val (a, b) = tab.panes.map { it.liveTerminal!! }
            bindPaneSync(listOf(a, b), on = true)
            a.typeInput("uptime\r")
            until("mirrored") { b.executedCommands == listOf("uptime") }
            bindPaneSync(listOf(a, b), on = false)
            a.typeInput("id\r")
            // The test waits for a to run its own command first. Only then does b still holding
            // just uptime show that the mirror was cut, rather than that it had not arrived yet.
            until("typed") { a.executedCommands.last() == "id" }
            assertEquals(listOf("uptime"), b.executedCommands)
            assertTrue(tab.panes.none { it.controller.uiState is ConnectionUiState.Error })
        }
    }

    @Test
    fun `the desktop assistant gets no terminal to run into while the host in front has its AI policy Off`() {
        TestSshServer().use { server ->
            val vault = testVault(dir).apply { create("pw".toCharArray()) }
            // The host is stored in the vault under HOST_KIND, so the host manager reads the Off
            // policy for the host the pane connects to.
            val host = sshHost(server).copy(aiPolicy = AiPolicy.Off)
            vault.putAs(HOST_KIND, host.id, host)
            val hosts = HostManagerController(vault)
            var n = 0
            val sessions = SessionsController({ "id-${n++}" }, { ConnectionController(TestTransport(dir).transport, scope) })
            sessions.openSsh(host, SshAuth.Password("secret"))
            until("pane live") { sessions.active?.focusedPane?.liveTerminal != null }
            assertNull(sessions.assistantTerminal(hosts))

            vault.putAs(HOST_KIND, host.id, host.copy(aiPolicy = AiPolicy.Full))
            // The manager sees the rewritten record only after reload. The same front pane is then
            // offered to the assistant.
            hosts.reload()
            assertNotNull(sessions.assistantTerminal(hosts))
        }
    }
}
