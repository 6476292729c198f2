/*
 * Parses one OpenSSH certificate line with Apache MINA SSHD. It copies out the id, type,
 * principals and validity window, and turns the library's unbounded markers into null.
 */
package app.garrinor.shared.vault

import org.apache.sshd.common.config.keys.OpenSshCertificate
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver

/**
 * What an OpenSSH certificate says: its key id, whether it is a user or host certificate, the
 * principals it names, and the validity window in epoch seconds (null = unbounded).
 */
data class SshCertificateInfo(
    val keyId: String,
    val hostCertificate: Boolean,
    val principals: List<String>,
    val validAfter: Long?,
    val validBefore: Long?,
)

/** Reads OpenSSH certificates (`*-cert.pub` lines). */
class SshCertificateInspector {
    /** The certificate in [text] (its first non-blank line), or null when it isn't one. */
    fun inspect(text: String): SshCertificateInfo? {
        // Only the first non-blank line is read, and blank text gives null.
        val line = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return null
        val cert = runCatching {
            // Any exception while parsing becomes null. A plain public key isn't an
            // OpenSshCertificate, so the `as?` cast gives null for it too.
            PublicKeyEntry.parsePublicKeyEntry(line).resolvePublicKey(null, emptyMap(), PublicKeyEntryResolver.FAILING)
        }.getOrNull() as? OpenSshCertificate ?: return null
        // MIN_EPOCH and INFINITY are the library's markers for an open start and an open end, and
        // both become null.
        return SshCertificateInfo(
            keyId = cert.id,
            hostCertificate = cert.type == OpenSshCertificate.Type.HOST,
            principals = cert.principals.toList(),
            validAfter = cert.validAfter.takeIf { it != OpenSshCertificate.MIN_EPOCH },
            validBefore = cert.validBefore.takeIf { it != OpenSshCertificate.INFINITY },
        )
    }
}
