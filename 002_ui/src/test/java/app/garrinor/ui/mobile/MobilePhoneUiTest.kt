/*
 * Drives the phone-sized app against a local test SSH server, from the first screen through
 * several routes. The first test unlocks a vault so that its autostart tunnel starts. It then
 * stops that tunnel from Ports, checks that the new-tunnel fields fit, and visits Known and
 * Security. The second test opens an SSH session, gives the terminal focus, and checks that a
 * sticky Ctrl from the keybar changes only the next key. Both tests share one coroutine scope that
 * tunnels and connections run on. That scope is cancelled after each test, so nothing started in
 * one test survives into the next.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.shared.tunnel.TunnelDirection
import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vault.SecurityLog
import app.garrinor.stubs.vault.StandInBiometrics
import app.garrinor.ui.AppDependencies
import app.garrinor.ui.app.AppSettingsStore
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.app.MobileRoute
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.host.testVault
import app.garrinor.ui.known.KnownHostsController
import app.garrinor.ui.reloadAfterUnlock
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.tunnel.TunnelDraft
import app.garrinor.ui.tunnel.TunnelManager
import app.garrinor.ui.tunnel.TunnelStatus
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MobilePhoneUiTest {
    @TempDir
    lateinit var dir: Path
    /**
     * SupervisorJob keeps one failing tunnel or connection job from cancelling the others on this
     * scope; stop cancels the whole scope after every test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    @Test
    fun `after unlock the autostart tunnel runs, Ports switches it and shows its form whole, Known names its host, Security turns biometrics on`() = runComposeUiTest {
        TestSshServer().use { server ->
            val transport = TestTransport(dir)
            // create sets the master password and leaves the vault open, which the tunnel save
            // below needs.
            val vault = testVault(dir).apply { create("hunter22".toCharArray()) }
            val host = Host("h", "web", "127.0.0.1", server.port, "user", ConnectionType.SSH, credentialId = "cred")
            val login = Credential("cred", "login", CredentialSecret.Password("secret"))
            // Hosts resolve by id through the map's get, so only "h" is known. Every credential
            // lookup returns the same login.
            val tunnels = TunnelManager(vault, transport.transport, scope, mapOf("h" to host)::get, { login })
            val tunnel = tunnels.save(TunnelDraft(null, "web-forward", "h", TunnelDirection.Local, "127.0.0.1", 0, "127.0.0.1", 9, autostart = true))
            // Locking after the save makes the app open on the unlock screen, so the tunnel can
            // only start through the unlock path.
            vault.lock()
            val biometrics = StandInBiometrics()
            val deps = AppDependencies(
                vault = vault, tunnels = tunnels, knownHosts = KnownHostsController(transport.knownHosts),
                biometrics = biometrics, securityLog = SecurityLog(dir.resolve("log")),
            )
            val state = MobileDesignState(AppSettingsStore(dir.resolve("settings.json")))
            // 400 by 760 dp gives a phone-width layout. onVaultUnlocked runs reloadAfterUnlock,
            // which is what brings the autostart tunnel up after the password is accepted.
            setContent { Box(Modifier.size(400.dp, 760.dp)) { MobileDesignApp(deps, state = state, onVaultUnlocked = deps::reloadAfterUnlock) } }
            onNodeWithContentDescription("Master password").performTextInput("hunter22")
            onNodeWithText("Unlock").performClick()
            // The status changes on the scope's threads, so this polls for up to 15 s instead of
            // asserting at once.
            waitUntil(timeoutMillis = 15_000) { tunnels.statusOf(tunnel.id) is TunnelStatus.Running }

            state.push(MobileRoute.Ports)
            onNodeWithText("127.0.0.1:9").assertIsDisplayed()
            // The tunnel row is found by its name as content description. Tapping it toggles the
            // running tunnel, and the wait below holds the test to Stopped.
            onNodeWithContentDescription("web-forward").assertIsDisplayed().performClick()
            waitUntil(timeoutMillis = 15_000) { tunnels.statusOf(tunnel.id) == TunnelStatus.Stopped }
            // The new-tunnel form shows the name and both hosts whole (within the 11 dp padding a side) at phone width.
            onNodeWithTag("ports.new").performClick()
            onNodeWithTag("ports.label").performTextInput("db-forward-main")
            // Three text fields carry these content descriptions on the new-tunnel form. The count
            // guards against the form showing more or fewer.
            val fields = onAllNodes(hasContentDescription("127.0.0.1") or hasContentDescription("postgres")).fetchSemanticsNodes()
            assertEquals(3, fields.size)
            fields.forEach { field ->
                val layout = mutableListOf<TextLayoutResult>().also { field.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single()
                // 22 dp is the 11 dp padding on each side, converted to pixels. For example, at
                // density 2 a 700 px field allows text up to 656 px wide.
                assertTrue(layout.size.width <= field.size.width - 22 * density.density, "${layout.size.width} in ${field.size.width}")
            }

            // Each pop returns from the pushed route before the next push, so only one screen is
            // stacked above the start.
            state.pop()
            state.push(MobileRoute.Known)
            // The known-hosts row is named host:port with the test server's port. It may load
            // after the screen shows, hence the wait.
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("127.0.0.1:${server.port}")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("127.0.0.1:${server.port}").assertIsDisplayed()

            state.pop()
            state.push(MobileRoute.Security)
            onNodeWithText("Master password changed").assertExists()
            onNodeWithContentDescription("Use biometrics").performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Biometric unlock turned on")).fetchSemanticsNodes().isNotEmpty() }
            // The biometrics object records the switch, so the toggle must reach it and not just
            // change the screen.
            assertEquals(true, biometrics.isEnabled)
        }
    }

    @Test
    fun `a sticky Ctrl from the keybar applies to the next typed key only, and the terminal keeps the keyboard`() = runComposeUiTest {
        TestSshServer().use { server ->
            val transport = TestTransport(dir).transport
            // Session ids come out as s0, s1, and so on, one per opened session.
            var ids = 0
            // Every session gets its own ConnectionController on the shared scope, built from the
            // test transport.
            val sessions = SessionsController({ "s${ids++}" }, { ConnectionController(transport, scope) })
            val state = MobileDesignState(AppSettingsStore(dir.resolve("settings.json")))
            setContent { Box(Modifier.size(400.dp, 760.dp)) { MobileDesignApp(AppDependencies(transport = transport), state = state, sessions = sessions) } }
            // The session is opened before the Terminal route is pushed, so the route shows an
            // existing session.
            sessions.openSsh(Host("h", "web", "127.0.0.1", server.port, "user", ConnectionType.SSH), SshAuth.Password("secret"))
            state.push(MobileRoute.Terminal)
            waitUntil(timeoutMillis = 15_000) { sessions.active?.focusedPane?.controller?.uiState is ConnectionUiState.Connected }
            val terminal = (sessions.active?.focusedPane?.controller?.uiState as ConnectionUiState.Connected).terminal
            // The echoing shell prints its size as [colsxrows]; what is left is what was typed.
            val typed = { terminal.screenRowText().replace(Regex("\\[\\d+x\\d+]"), "") }

            // Types only once the terminal is shown (beside its keyboard funnel) and holds the keyboard.
            val inTerminal = hasParent(hasAnyChild(hasContentDescription("Keyboard input")))
            waitUntil(timeoutMillis = 15_000) { onAllNodes(inTerminal).fetchSemanticsNodes().isNotEmpty() }
            // A click at the root's centre lands on the terminal and gives it focus, which the
            // next wait checks.
            onRoot().performMouseInput { click(center) }
            waitUntil(timeoutMillis = 15_000) { onAllNodes(inTerminal and isFocused()).fetchSemanticsNodes().isNotEmpty() }
            // Ctrl on the keybar is sticky: it is armed here and should apply only to the C
            // pressed next.
            onNodeWithText("Ctrl").performMouseInput { click() }
            // With Ctrl armed, the first C becomes a control character and prints nothing. E and
            // the second C arrive plain, so the row shows "ec".
            onRoot().performKeyInput {
                pressKey(Key.C)
                pressKey(Key.E)
                pressKey(Key.C)
            }
            waitUntil(timeoutMillis = 15_000) { "ec" in typed() }
            // Equality, not containment, proves that no stray "c" was printed by the first,
            // ctrl-modified key.
            assertEquals("ec", typed())
        }
    }
}
