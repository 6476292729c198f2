package app.garrinor.shared.vault

import java.io.ByteArrayInputStream
import java.time.Instant
import org.apache.sshd.certificate.OpenSshCertificateBuilder
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.util.security.SecurityUtils
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SshKeysTest {
    @Test
    fun `a generated key is an OpenSSH private key that matches its public line`() {
        val key = SshKeyGenerator().generate(SshKeyType.ED25519, "laptop")
        assertTrue(key.privateKeyPem.startsWith("-----BEGIN OPENSSH PRIVATE KEY-----"))
        assertTrue(key.publicKeyOpenSsh.startsWith("ssh-ed25519 ") && key.publicKeyOpenSsh.endsWith(" laptop"))
        val pair = SecurityUtils.loadKeyPairIdentities(null, null, ByteArrayInputStream(key.privateKeyPem.toByteArray()), null).single()
        assertEquals(key.publicKeyOpenSsh.substringBeforeLast(' '), PublicKeyEntry.toString(pair.public))
    }

    @Test
    fun `the inspector reads a certificate and refuses a plain key`() {
        val ca = KeyUtils.generateKeyPair("ssh-ed25519", 256)
        val user = KeyUtils.generateKeyPair("ssh-ed25519", 256)
        val cert = OpenSshCertificateBuilder.userCertificate()
            .publicKey(user.public).id("alice@corp").principals(listOf("alice", "deploy"))
            .validAfter(Instant.ofEpochSecond(100)).validBefore(Instant.ofEpochSecond(200))
            .sign(ca)
        val info = assertNotNull(SshCertificateInspector().inspect(PublicKeyEntry.toString(cert) + "\n"))
        assertEquals(SshCertificateInfo("alice@corp", false, listOf("alice", "deploy"), 100, 200), info)
        assertNull(SshCertificateInspector().inspect(PublicKeyEntry.toString(user.public)))
    }
}
