/*
 * Creates and reads SSH keys through Apache MINA SSHD. generate makes a key pair of the chosen
 * type, writes the private half as an unencrypted OpenSSH key and writes the public half as an
 * authorized_keys line. sshPublicKeyLine recovers that line from a stored private key.
 */
package app.garrinor.shared.vault

import java.io.ByteArrayOutputStream
import org.apache.sshd.common.NamedResource
import org.apache.sshd.common.config.keys.FilePasswordProvider
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.apache.sshd.common.util.security.SecurityUtils

/** The key kinds the generator makes, with their OpenSSH name and size in bits. */
enum class SshKeyType(internal val sshName: String, internal val bits: Int) {
    ED25519("ssh-ed25519", 256),
    ECDSA("ecdsa-sha2-nistp256", 256),
    /**
     * RSA keys are made with 4096 bits, and ECDSA keys on the P-256 curve that their name gives.
     */
    RSA("ssh-rsa", 4096),
}

/**
 * A new key pair: the private key as an unencrypted OpenSSH private key file, the public key as
 * an `authorized_keys` line, and its SHA256 fingerprint.
 */
data class GeneratedSshKey(val privateKeyPem: String, val publicKeyOpenSsh: String, val fingerprint: String) {
    /**
     * Only the public line shows, so logging a key leaves its private half out.
     */
    override fun toString(): String = "GeneratedSshKey($publicKeyOpenSsh, private=redacted)"
}

/** Makes SSH key pairs in OpenSSH format. */
class SshKeyGenerator {
    /** A fresh key pair of [type]; [comment] (usually the key's name) goes into both halves. */
    fun generate(type: SshKeyType, comment: String): GeneratedSshKey {
        val pair = KeyUtils.generateKeyPair(type.sshName, type.bits)
        val private = ByteArrayOutputStream()
        // A null password writes the private key without encryption.
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, comment, null, private)
        // The comment is added after a single space, and only when it is non-blank.
        val public = PublicKeyEntry.toString(pair.public) + if (comment.isBlank()) "" else " $comment"
        return GeneratedSshKey(private.toString(Charsets.UTF_8), public, KeyUtils.getFingerPrint(pair.public))
    }
}

/**
 * The `authorized_keys` line of the key in [privateKeyPem], to be installed on a server; null when
 * it can't be read (a wrong [passphrase] included).
 */
fun sshPublicKeyLine(privateKeyPem: String, passphrase: String? = null): String? = runCatching {
    // Only the first identity is used, and its line carries no comment. Any failure gives null.
    SecurityUtils.loadKeyPairIdentities(
        null, NamedResource.ofName("private key"), privateKeyPem.byteInputStream(), FilePasswordProvider.of(passphrase),
    )?.firstOrNull()?.let { PublicKeyEntry.toString(it.public) }
}.getOrNull()
