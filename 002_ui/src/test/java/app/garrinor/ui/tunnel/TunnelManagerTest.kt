/*
 * Checks the tunnel manager against a test SSH server. It saves a tunnel draft, starts it, waits
 * for its status to change, moves traffic through a local forward and watches throughput samples.
 * Stop and closeAll must unbind and forget tunnels. It also checks that a host with no credential
 * fails with a reason, and that a service scan turns the remote listing into sorted services.
 */
package app.garrinor.ui.tunnel

import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.ExecResult
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.shared.tunnel.TunnelDirection
import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.ui.connection.until
import app.garrinor.ui.host.testVault
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TunnelManagerTest {
    @TempDir
    lateinit var dir: Path
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * The only credential. The resolver below returns it just for the id "cred".
     */
    private val password = Credential("cred", "login", CredentialSecret.Password("secret"))

    /**
     * The vault is created with a passphrase before the manager uses it. Hosts are looked up in
     * the given map, and an unknown id gives null.
     */
    private fun manager(server: TestSshServer, hosts: Map<String, Host>) = TunnelManager(
        testVault(dir).apply { create("pw".toCharArray()) }, TestTransport(dir).transport, scope,
        hosts::get, { id -> password.takeIf { it.id == id } },
    )

    @Test
    fun `a local forward carries a request to a loopback service and counts its throughput`() {
        TestSshServer().use { server ->
            ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { service ->
                thread(isDaemon = true) {
                    // Reads the five bytes of "ping\n" and answers once.
                    service.accept().use { s -> s.getInputStream().read(ByteArray(5)); s.getOutputStream().write("pong\n".toByteArray()) }
                }
                val host = Host("h", "web", "127.0.0.1", server.port, "user", ConnectionType.SSH, credentialId = "cred")
                val tunnels = manager(server, mapOf("h" to host))
                // A null id saves a new tunnel. Local port 0 lets the system choose, and the real
                // port is then read from the Running status.
                val tunnel = tunnels.save(TunnelDraft(null, "svc", "h", TunnelDirection.Local, "127.0.0.1", 0, "127.0.0.1", service.localPort))
                tunnels.start(tunnel.id)
                until("running") { tunnels.statusOf(tunnel.id) is TunnelStatus.Running }
                val port = (tunnels.statusOf(tunnel.id) as TunnelStatus.Running).boundPort
                Socket("127.0.0.1", port).use { s ->
                    s.getOutputStream().write("ping\n".toByteArray())
                    assertEquals("pong", s.getInputStream().bufferedReader().readLine())
                }
                // Both directions count bytes only after the ping and pong have passed, so up and
                // down must both be above zero.
                until("throughput sampled") { tunnels.throughput[tunnel.id].let { it != null && it.up > 0 && it.down > 0 } }

                tunnels.stop(tunnel.id)
                // stop sets the status at once, but the socket may close later, hence the poll on
                // the next line.
                assertEquals(TunnelStatus.Stopped, tunnels.statusOf(tunnel.id))
                until("unbound") { runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException }
                // closeAll also drops the saved tunnels from the list.
                tunnels.closeAll()
                assertEquals(emptyList(), tunnels.tunnels)
            }
        }
    }

    @Test
    fun `a host without a credential can't carry a tunnel, and a scan lists what listens`() {
        // Two lines in the ss listing format. The first names a process in its users field and the
        // second has none.
        val listening = "LISTEN 0 4096 127.0.0.1:5432 0.0.0.0:* users:((\"postgres\",pid=7,fd=5))\n" +
            "LISTEN 0 128 [::]:22 [::]:*\n"
        // The test server answers every exec with this listing and exit status 0.
        TestSshServer(exec = { ExecResult(0, listening, "") }).use { server ->
            val bare = Host("b", "bare", "127.0.0.1", server.port, "user", ConnectionType.SSH)
            val host = bare.copy(id = "h", credentialId = "cred")
            val tunnels = manager(server, mapOf("b" to bare, "h" to host))
            val tunnel = tunnels.save(TunnelDraft(null, "x", "b", TunnelDirection.Dynamic, "127.0.0.1", 0, null, null))
            tunnels.start(tunnel.id)
            until("failed") { tunnels.statusOf(tunnel.id) is TunnelStatus.Failed }
            // Starting on a host with no credential id fails with NoCredential instead of trying
            // to connect.
            assertEquals(TunnelStatus.Failed(reason = TunnelUnavailable.NoCredential), tunnels.statusOf(tunnel.id))

            tunnels.scanServices("h")
            until("scanned") { tunnels.scans["h"] is ServiceScanState.Ready }
            // Services come sorted by port. The IPv6 address loses its brackets, and the process
            // name is taken from the users field.
            assertEquals(
                listOf(ListeningService(22, "::", null), ListeningService(5432, "127.0.0.1", "postgres")),
                (tunnels.scans["h"] as ServiceScanState.Ready).services,
            )
            // A failed start leaves the saved tunnel in place.
            assertTrue(tunnels.tunnels.single().direction == TunnelDirection.Dynamic)
        }
    }
}
