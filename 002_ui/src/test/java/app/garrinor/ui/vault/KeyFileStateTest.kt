/*
 * Checks how a key-file credential is inspected. With only a key path, a certificate beside it
 * named after the key plus "-cert.pub" is found, read and passed to the certificate inspector. An
 * explicit certificate path that does not exist is reported as expected but unread, with no
 * certificate info.
 */
package app.garrinor.ui.vault

import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vault.SecretFileReader
import app.garrinor.shared.vault.SshCertificateInspector
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import org.apache.sshd.certificate.OpenSshCertificateBuilder
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

class KeyFileStateTest {
    @Test
    fun `a linked key finds its sibling certificate, and a missing explicit one is expected but unread`(@TempDir dir: Path) {
        // The key's content is never parsed, so placeholder text is enough.
        val key = dir.resolve("id_ed25519").also { Files.writeString(it, "KEY") }
        val user = KeyUtils.generateKeyPair("ssh-ed25519", 256)
        // A user certificate signed by a separate, freshly made key. Its validity window is one to
        // two seconds after the epoch.
        val cert = OpenSshCertificateBuilder.userCertificate().publicKey(user.public).id("me").principals(listOf("me"))
            .validAfter(Instant.ofEpochSecond(1)).validBefore(Instant.ofEpochSecond(2))
            .sign(KeyUtils.generateKeyPair("ssh-ed25519", 256))
        Files.writeString(dir.resolve("id_ed25519-cert.pub"), PublicKeyEntry.toString(cert))
        val files = SecretFileReader()
        val inspector = SshCertificateInspector()

        val found = inspectKeyFile(CredentialSecret.KeyFile(key.toString()), files, inspector)
        // The state records the sibling path, shows the certificate was read, and holds the same
        // inspection result as inspecting the certificate text directly.
        assertEquals(KeyFileState(true, "$key-cert.pub", false, true, inspector.inspect(PublicKeyEntry.toString(cert))), found)
        assertEquals("me", found.certificateInfo?.keyId)

        val missing = dir.resolve("other-cert.pub").toString()
        // For an explicit path that is missing, the flags show a certificate was expected but not
        // read, and there is no certificate info.
        assertEquals(
            KeyFileState(true, missing, true, false, null),
            inspectKeyFile(CredentialSecret.KeyFile(key.toString(), missing), files, inspector),
        )
    }
}
