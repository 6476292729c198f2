package app.garrinor.ui.connection

import app.garrinor.shared.container.ContainerRuntime
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.ExecResult
import app.garrinor.shared.ssh.KeyboardInteractiveChallenge
import app.garrinor.shared.ssh.KeyboardInteractiveResponder
import app.garrinor.shared.ssh.KnownHostStore
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshdTransport
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.shared.ssh.TrustedCaStore
import app.garrinor.shared.terminal.Asciicast
import app.garrinor.shared.terminal.AsciicastEvent
import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.ui.trust.HostTrustPromptController
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A host of [server] as the hosts list keeps it. */
internal fun sshHost(server: TestSshServer, id: String = "h-${server.port}", jumpHostId: String? = null, tags: List<String> = emptyList()) =
    Host(id, "web-$id", "127.0.0.1", server.port, "user", ConnectionType.SSH, credentialId = "cred", jumpHostId = jumpHostId, tags = tags)

/**
 * Polls every 10 ms for up to 10 s, then asserts so a failure reports what was awaited.
 */
internal fun until(what: String, check: () -> Boolean) = runBlocking {
    withTimeout(10_000) { while (!check()) delay(10) }
    assertTrue(check(), what)
}

/**
 * Only valid once connected; in any other state the cast throws.
 */
internal fun ConnectionController.terminal() = (uiState as ConnectionUiState.Connected).terminal

class ConnectionControllerTest {
    @TempDir
    lateinit var dir: Path
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    @Test
    fun `a host opens a live shell, a wrong password and a dropped connection end in their states`() {
        TestSshServer().use { server ->
            val transport = TestTransport(dir, answers = null).transport
            // The refused controller below reuses this transport, so it serves many connections.
            val controller = ConnectionController(transport, scope)
            val host = sshHost(server)
            controller.connect(host, SshAuth.Password("secret"))
            until("connected") { controller.uiState is ConnectionUiState.Connected }
            val terminal = controller.terminal()
            terminal.typeInput("hello")
            // The test server echoes input, so seeing it in the output proves both directions of
            // the shell work.
            until("typed input echoed") { terminal.output.contains("hello") }
            // The history key is the host's id.
            assertEquals(host.id, controller.historyKey)
            assertTrue(controller.supportsSftp)

            val refused = ConnectionController(transport, scope)
            refused.connect(host, SshAuth.Password("nope"))
            // The server accepts only "secret", so "nope" must end in Error.
            until("refused") { refused.uiState is ConnectionUiState.Error }
            val error = refused.uiState as ConnectionUiState.Error
            assertTrue(error.message.isNotBlank())
            // The failure was authentication, not the host key, so no key refusal is attached.
            assertNull(error.hostKeyRefusal)

            // Closing the server drops the live session from the far side.
            server.close()
            until("dropped") { controller.uiState is ConnectionUiState.Disconnected }
            // A dropped connection is not a clean exit, and SFTP is no longer offered.
            assertEquals(false, (controller.uiState as ConnectionUiState.Disconnected).cleanExit)
            assertTrue(!controller.supportsSftp)
        }
    }

    @Test
    fun `a played recording shows its last output, 1 ms after the one before, then ends clean`() {
        val controller = ConnectionController(TestTransport(dir, answers = null).transport, scope)
        // Output events at 0.1 s and 0.101 s, 1 ms apart.
        controller.play(Asciicast(80, 24, null, listOf(AsciicastEvent(0.1, "o", "first\r\n"), AsciicastEvent(0.101, "o", "last"))))
        until("ended") { controller.uiState is ConnectionUiState.Disconnected }
        val ended = controller.uiState as ConnectionUiState.Disconnected
        // A recording that plays to its end counts as a clean exit.
        assertTrue(ended.cleanExit)
        // The last output is polled for separately, since it may land after the state change.
        until("the last output shown") { ended.terminal.output.endsWith("last") }
    }

    @Test
    fun `a jump host is passed through, and a chain that can't be built names why`() {
        TestSshServer().use { target ->
            TestSshServer().use { jump ->
                val t = TestTransport(dir)
                val jumpHost = sshHost(jump, id = "j")
                val targetHost = sshHost(target, id = "t", jumpHostId = "j")
                val hosts = listOf(jumpHost, targetHost).associateBy { it.id }
                val password = Credential("cred", "login", CredentialSecret.Password("secret"))
                // The chain is resolved from the target by following jumpHostId through the host
                // lookup and taking each hop's credential by id.
                val chain = resolveJumpChain(targetHost, hosts::get) { password.takeIf { c -> c.id == it } }
                assertIs<JumpChainResolution.Resolved>(chain)
                val controller = ConnectionController(t.transport, scope)
                controller.connect(targetHost, SshAuth.Password("secret"), chain.jump)
                until("connected through the jump host") { controller.uiState is ConnectionUiState.Connected }
                // The transport was asked for the jump server first, marked as a hop, then for the
                // target, not marked.
                assertEquals(listOf(jump.port to true, target.port to false), t.asked.map { it.port to it.hop })
                controller.close()

                assertEquals(
                    JumpChainResolution.Unavailable(JumpChainProblem.NoCredential(jumpHost.label)),
                    resolveJumpChain(targetHost, hosts::get) { null },
                )
                // t jumps through j and j back through t, so following the chain would never end.
                val loop = mapOf("t" to targetHost, "j" to jumpHost.copy(jumpHostId = "t"))
                assertEquals(
                    JumpChainResolution.Unavailable(JumpChainProblem.Cycle),
                    resolveJumpChain(targetHost, loop::get) { password },
                )
            }
        }
    }

    @Test
    fun `a new host key asks the trust question, and cancelling the connect withdraws it`() {
        TestSshServer().use { server ->
            TestSshServer().use { other ->
                val trust = HostTrustPromptController()
                // A real SSH transport is used here so that an unknown host key goes to the trust
                // prompt. Its responder gives null for any keyboard-interactive challenge.
                val transport = SshdTransport(
                    KnownHostStore(dir.resolve("known_hosts.json")),
                    TrustedCaStore(dir.resolve("cas.json")),
                    trust,
                    object : KeyboardInteractiveResponder {
                        override suspend fun respond(challenge: KeyboardInteractiveChallenge): List<String>? = null
                    },
                )
                val controller = ConnectionController(transport, scope)
                controller.connect(sshHost(server), SshAuth.Password("secret"))
                // The connect waits while the trust question for the server's port is pending.
                until("asked") { trust.pending.value != null }
                assertEquals(server.port, trust.pending.value!!.request.port)
                // Accepting the key lets the paused connect finish.
                trust.accept()
                until("connected once trusted") { controller.uiState is ConnectionUiState.Connected }

                // The second server has a different, also unknown key, so a new question is asked.
                controller.connect(sshHost(other), SshAuth.Password("secret"))
                until("asked about the other host") { trust.pending.value?.request?.port == other.port }
                // Closing the controller cancels the waiting connect, and its question is
                // withdrawn.
                controller.close()
                until("question withdrawn") { trust.pending.value == null }
                // This transport is not managed by TestTransport, so it is closed here.
                transport.close()
            }
        }
    }

    @Test
    fun `the form's connection test and container browse run against the server`() {
        // Every exec on this server returns the two names, one per line.
        TestSshServer(exec = { ExecResult(0, "web\ndb\n", "") }).use { server ->
            val transport = TestTransport(dir, answers = null).transport
            val tester = ConnectionTestController(transport, scope)
            tester.test(server.target(), SshAuth.Password("secret"))
            until("tested") { tester.status is ConnectionTestStatus.Success }
            tester.test(server.target(), SshAuth.Password("nope"))
            // The same tester reports the wrong password as an authentication failure.
            until("refused") { tester.status == ConnectionTestStatus.Failure(ConnectionTestProblem.AuthenticationFailed) }

            val browser = ContainerBrowseController(transport, scope)
            browser.load(server.target(), SshAuth.Password("secret"), ContainerSpec(ContainerRuntime.DOCKER))
            // The output "web\ndb\n" is read as two names; the trailing newline adds no empty
            // entry.
            until("listed") { browser.state == ContainerBrowseState.Loaded(listOf("web", "db")) }
            browser.load(server.target(), SshAuth.Password("nope"), ContainerSpec(ContainerRuntime.DOCKER))
            // For browsing, a refused login is reported as a connection failure.
            until("failed") { browser.state == ContainerBrowseState.Failed(ContainerBrowseProblem.ConnectionFailed) }
        }
    }
}
