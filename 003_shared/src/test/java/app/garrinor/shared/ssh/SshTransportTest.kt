/*
 * Exercises the SSH transport end to end against in-process test servers. It covers each login
 * method, host key trust, trusted host certificate authorities, jump hosts, cancellation,
 * interactive shells and port forwards. Each test builds a TestTransport over a temporary
 * directory, so known hosts and trusted CAs start empty, and its prompt records every host key
 * question in asked. Connections go through connect and end with disconnect. Servers are closed by
 * use blocks, so no listening port outlives its test.
 */
package app.garrinor.shared.ssh

import app.garrinor.shared.tunnel.TunnelDirection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.sshd.certificate.OpenSshCertificateBuilder
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.core.CoreModuleProperties
import org.junit.jupiter.api.io.TempDir

class SshTransportTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `password login runs commands and a wrong password fails`() = runBlocking<Unit> {
        TestSshServer(exec = { ExecResult(3, "out:$it", "err") }).use { server ->
            val t = TestTransport(dir, answers = null).transport
            val connection = t.connect(server.target(), SshAuth.Password("secret"))
            // The server echoes the command after "out:" and exits 3. A nonzero exit comes back as
            // a result, not as an exception.
            assertEquals(ExecResult(3, "out:uptime", "err"), connection.exec("uptime"))
            assertTrue(connection.measureRoundTrip() >= 0)
            connection.disconnect()
            // The refused password is tried again for the keyboard-interactive method, whose
            // further question is then cancelled.
            assertFailsWith<SshAuthenticationException> { t.connect(server.target(), SshAuth.Password("nope")) }
        }
    }

    @Test
    fun `a session without keep-alive has no idle timeout to close it`() = runBlocking<Unit> {
        TestSshServer().use { server ->
            val connection = TestTransport(dir).transport.connect(server.target(), SshAuth.Password("secret"))
            // Reflection reads SshdConnection's private session field, because the idle timeout is
            // held on the MINA ClientSession.
            val session = SshdConnection::class.java.getDeclaredField("session").apply { isAccessible = true }.get(connection)
            // MINA closes a session idle for longer than a positive timeout (10 minutes by default).
            assertEquals(Duration.ZERO, CoreModuleProperties.IDLE_TIMEOUT.getRequired(session as ClientSession))
            connection.disconnect()
        }
    }

    @Test
    fun `key, certificate and keyboard-interactive logins`() = runBlocking<Unit> {
        TestSshServer().use { server ->
            val t = TestTransport(dir)
            // Each login disconnects at once; the test only checks that authentication succeeds.
            t.transport.connect(server.target(), SshAuth.PrivateKey(server.userKey.pem())).disconnect()
            val certKey = newKeyPair()
            // The certificate is signed by the server's user CA for principal user, which the
            // server's public key check accepts.
            val certificate = PublicKeyEntry.toString(userCertificate(certKey, server.userCa))
            t.transport.connect(server.target(), SshAuth.Certificate(certKey.pem(), certificate)).disconnect()
            // A key file finds its certificate beside it.
            Files.writeString(dir.resolve("id"), certKey.pem())
            Files.writeString(dir.resolve("id-cert.pub"), certificate)
            // Only the key path is given. certKey is not the server's userKey, so this login
            // succeeds only if the transport picks up id-cert.pub next to the key.
            t.transport.connect(server.target(), SshAuth.KeyFile(dir.resolve("id").toString())).disconnect()
            t.transport.connect(server.target(), SshAuth.KeyboardInteractive).disconnect()
            // single() fails unless exactly one challenge arrived; the key and certificate logins
            // above ask none.
            val challenge = t.challenges.single()
            assertEquals("user@127.0.0.1:${server.port}", challenge.endpoint)
            assertEquals(listOf(KeyboardInteractiveChallenge.Prompt("Code: ", false)), challenge.prompts)
            // hop false marks the challenge as coming from the target, not from a jump host.
            assertEquals(false, challenge.hop)
        }
    }

    @Test
    fun `a new host key is asked once, a changed or declined one is refused`() = runBlocking<Unit> {
        TestSshServer().use { server ->
            val t = TestTransport(dir)
            // Two logins, one question. The accepted key is stored in known hosts, so the second
            // connect matches it without asking.
            repeat(2) { t.transport.connect(server.target(), SshAuth.Password("secret")).disconnect() }
            val asked = t.asked.single()
            assertEquals(KeyUtils.getFingerPrint(server.hostKey.public), asked.fingerprint)
            assertEquals(asked.fingerprint, t.knownHosts.find("127.0.0.1", server.port)?.fingerprint)

            // Overwriting the stored fingerprint makes the server's real key look changed.
            t.knownHosts.put(t.knownHosts.find("127.0.0.1", server.port)!!.copy(fingerprint = "SHA256:old"))
            val changed = assertFailsWith<SshHostKeyRejectedException> {
                t.transport.connect(server.target(), SshAuth.Password("secret"))
            }
            assertEquals(HostKeyRefusal.Changed, changed.refusal)
            // The refusal records the key actually presented as changedFingerprint on the stored
            // entry.
            assertEquals(asked.fingerprint, t.knownHosts.find("127.0.0.1", server.port)?.changedFingerprint)

            t.knownHosts.remove("127.0.0.1", server.port)
            // After the entry is removed, the key is unknown again, so the prompt is asked and now
            // answers false.
            t.trust = false
            val declined = assertFailsWith<SshHostKeyRejectedException> {
                t.transport.connect(server.target(), SshAuth.Password("secret"))
            }
            assertEquals(HostKeyRefusal.Declined, declined.refusal)
        }
    }

    @Test
    fun `a host certificate from a CA trusted for the host needs no question, behind a jump host too`() = runBlocking<Unit> {
        // MINA's client takes host certificates from RSA authorities only.
        TestSshServer(KeyUtils.generateKeyPair(KeyPairProvider.SSH_RSA, 2048)).use { server ->
            val ca = KeyUtils.generateKeyPair(KeyPairProvider.SSH_RSA, 2048)
            // The certificate names only localhost as principal, so the target's address is
            // changed to localhost for it to match.
            val hostCert = OpenSshCertificateBuilder.hostCertificate().publicKey(server.hostKey.public).id("host")
                .principals(listOf("localhost")).sign(ca)
            server.server.setHostKeyCertificateProvider { listOf(hostCert) }
            val t = TestTransport(dir)
            // The [localhost]:port pattern limits this CA's trust to this host and port.
            val parsed = CaKeyParser.parse("@cert-authority [localhost]:${server.port} ${PublicKeyEntry.toString(ca.public)} lab")!!
            t.trustedCas.put(TrustedCa("1", parsed.hostPattern!!, parsed.keyType, parsed.publicKey, parsed.fingerprint, "lab", ""))
            val target = server.target().copy(address = "localhost")
            t.transport.connect(target, SshAuth.Password("secret")).disconnect()
            // No question was asked: the CA-signed certificate took the place of the host key
            // prompt.
            assertTrue(t.asked.isEmpty())
            // Through the jump host's loopback tunnel the certificate still names the target.
            TestSshServer().use { jump ->
                val via = SshJump(jump.target(), SshAuth.Password("secret"))
                t.transport.connect(target.copy(jump = via), SshAuth.Password("secret")).disconnect()
                // Only the jump host is asked about, because it presents a plain key.
                assertEquals(listOf(jump.port), t.asked.map { it.port })
            }
        }
    }

    @Test
    fun `a jump chain reaches the target and a refusal on the hop says so`() = runBlocking<Unit> {
        TestSshServer(exec = { ExecResult(0, "target", "") }).use { target ->
            TestSshServer(exec = { ExecResult(0, "jump", "") }).use { jump ->
                val t = TestTransport(dir)
                val via = SshJump(jump.target(), SshAuth.Password("secret"))
                // target(via) routes the connection through the jump server. The jump logs in by
                // password and the target by key.
                val connection = t.transport.connect(target.target(via), SshAuth.PrivateKey(target.userKey.pem()))
                assertEquals("target", connection.exec("hostname").stdout)
                connection.disconnect()
                // Questions come in order: the jump host first with hop true, then the target.
                assertEquals(listOf(jump.port to true, target.port to false), t.asked.map { it.port to it.hop })

                // A changed key on the jump host makes the refusal report onHop, even though the
                // target itself is unchanged.
                t.knownHosts.put(t.knownHosts.find("127.0.0.1", jump.port)!!.copy(fingerprint = "SHA256:old"))
                val refused = assertFailsWith<SshHostKeyRejectedException> {
                    t.transport.connect(target.target(via), SshAuth.Password("secret"))
                }
                assertTrue(refused.onHop)
            }
        }
    }

    @Test
    fun `a connect cancelled at a prompt closes what it opened, jump host included`() = runBlocking<Unit> {
        TestSshServer().use { target ->
            TestSshServer().use { jump ->
                val t = TestTransport(dir)
                // Connecting to the jump host first stores its key. In the chained connect below,
                // only the target's question is asked, which brings asked to 2.
                t.transport.connect(jump.target(), SshAuth.Password("secret")).disconnect()
                // null makes the prompt suspend until cancelled. This holds the chained connect at
                // the target's host key question while the jump session is open.
                t.trust = null
                val via = SshJump(jump.target(), SshAuth.Password("secret"))
                val connect = async { t.transport.connect(target.target(via), SshAuth.Password("secret")) }
                withTimeout(10_000) { while (t.asked.size < 2) delay(10) }
                connect.cancel()
                withTimeout(10_000) {
                    // Both servers must reach zero active sessions. This shows the cancelled
                    // connect closed its target attempt and the jump session it opened.
                    while (jump.server.activeSessions.isNotEmpty() || target.server.activeSessions.isNotEmpty()) delay(10)
                }
                // await rethrows the cancellation instead of returning a connection.
                assertFailsWith<CancellationException> { connect.await() }
            }
        }
    }

    @Test
    fun `a shell echoes typed input and resizes`() = runBlocking<Unit> {
        TestSshServer().use { server ->
            val connection = TestTransport(dir).transport.connect(server.target(), SshAuth.Password("secret"))
            // The echo shell prints its size first, as [80x24].
            val shell = connection.openShell(PtySize(80, 24))
            val await = collectOutput(shell)
            await("[80x24]")
            shell.write("hello\n".toByteArray())
            await("hello")
            // A resize sends a window-change signal, and the shell answers with its new size.
            shell.resize(PtySize(100, 40))
            await("[100x40]")
            shell.close()
        }
    }

    @Test
    fun `local, remote and dynamic forwards carry bytes and count them`() = runBlocking<Unit> {
        // Port 0 picks a free port. Each accepted socket echoes back on its own daemon thread.
        // Closing the listener makes accept throw, which ends the loop.
        val echo = ServerSocket(0)
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { echo.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        TestSshServer().use { server ->
            val connection = TestTransport(dir).transport.connect(server.target(), SshAuth.Password("secret"))
            // Every direction is tried. Dynamic yields a SOCKS proxy that is given the echo
            // address; the other directions yield a port that forwards straight to the echo
            // server.
            for (direction in TunnelDirection.entries) {
                // Binding port 0 lets the forward choose its own port, which is read back as
                // boundPort.
                connection.forward(direction, "127.0.0.1", 0, "127.0.0.1", echo.localPort).use { forward ->
                    val socket = if (direction == TunnelDirection.Dynamic) {
                        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", forward.boundPort)))
                            .apply { connect(InetSocketAddress("127.0.0.1", echo.localPort)) }
                    } else {
                        Socket("127.0.0.1", forward.boundPort)
                    }
                    socket.use {
                        it.getOutputStream().write("ping".toByteArray())
                        assertEquals("ping", String(it.getInputStream().readNBytes(4)), "$direction")
                    }
                    // The counters may lag behind the echoed bytes, so this polls up to 100 times,
                    // 20 ms apart, about two seconds in all.
                    repeat(100) { if (forward.bytesDown < 4 || forward.bytesUp < 4) delay(20) }
                    // A SOCKS proxy's handshake is counted too.
                    assertTrue(forward.bytesUp >= 4 && forward.bytesDown >= 4, "$direction")
                }
            }
            connection.disconnect()
        }
        echo.close()
    }
}
