/*
 * Covers the two trust stores behind a transport. The first covers known host keys, which a first
 * connection records and KnownHostsController lists and removes. The second covers trusted
 * certificate authorities, which TrustedCaController adds from a public key line and a host
 * pattern, rejecting bad input with a typed result.
 */
package app.garrinor.ui.known

import app.garrinor.shared.ssh.CaKeyParser
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.shared.ssh.newKeyPair
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertIs

class KnownHostsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a trusted host key is listed and removed, so the next connect asks again`() = runBlocking {
        TestSshServer().use { server ->
            val t = TestTransport(dir)
            // The first connect asks once about the unknown key and records it, leaving exactly
            // one entry.
            t.transport.connect(server.target(), SshAuth.Password("secret")).disconnect()
            val known = KnownHostsController(t.knownHosts)
            val entry = known.entries.single()
            assertEquals(server.port, entry.host.port)
            assertEquals(KeyUtils.getFingerPrint(server.hostKey.public), entry.host.fingerprint)
            assertEquals(KnownHostStatus.Verified, entry.status)

            known.remove(entry)
            assertEquals(emptyList(), known.entries)
            t.transport.connect(server.target(), SshAuth.Password("secret")).disconnect()
            // Once removed, the key is unknown again, so the second connect asks a second time.
            assertEquals(2, t.asked.size)
            // refresh rereads the store, so the list reflects the key recorded by the second
            // connect.
            known.refresh()
            assertEquals(1, known.entries.size)
        }
    }

    @Test
    fun `a CA is added from its key line for the hosts it names, listed and removed`() {
        val t = TestTransport(dir)
        // Ids come from a counter, so the added CAs get "ca1", "ca2" and so on.
        val ids = generateSequence(1) { it + 1 }.map { "ca$it" }.iterator()
        val cas = TrustedCaController(t.trustedCas, CaKeyParser, ids::next)
        val line = PublicKeyEntry.toString(newKeyPair().public) + " ops-ca"
        // A bare key line with an empty pattern is refused as MissingPattern.
        assertEquals(AddCaResult.MissingPattern, cas.add(line, ""))
        assertEquals(AddCaResult.InvalidKey, cas.add("ssh-ed25519 nonsense", "*.example.com"))
        // In the @cert-authority form, the pattern comes from the line and is stored lower-cased,
        // and the trailing comment becomes the label.
        val added = assertIs<AddCaResult.Added>(cas.add("@cert-authority *.Example.com $line", ""))
        // The same key under the same pattern is reported as Duplicate, so the store still holds
        // one CA.
        assertEquals(AddCaResult.Duplicate, cas.add(line, "*.example.com"))
        val ca = t.trustedCas.all().single()
        assertEquals(listOf(added.id, "*.example.com", "ops-ca"), listOf(ca.id, ca.hostPattern, ca.label))
        cas.remove(added.id)
        assertEquals(emptyList(), cas.authorities)
    }
}
