/*
 * Keeps the certificate authorities trusted for host certificates in a JSON list file, and reads
 * CA keys from pasted public-key or known_hosts lines. HostPattern wraps MINA's OpenSSH host
 * patterns: every pattern is normalised before parsing, and one that fails to parse or yields no
 * entries matches no host.
 */
package app.garrinor.shared.ssh

import java.nio.file.Path
import kotlinx.serialization.Serializable
import org.apache.sshd.client.config.hosts.HostPatternsHolder
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver

/**
 * A certificate authority whose host certificates are trusted for the hosts [hostPattern] covers.
 * [publicKey] is the base64 key blob; [createdAt] when it was added.
 */
@Serializable
data class TrustedCa(
    val id: String,
    val hostPattern: String,
    val keyType: String,
    val publicKey: String,
    val fingerprint: String,
    val label: String,
    val createdAt: String,
)

/** The trusted certificate authorities, kept in [file]. */
class TrustedCaStore(file: Path) {
    private val data = JsonListFile(file, TrustedCa.serializer())

    /**
     * Read from the file on every call, so each check sees the latest stored list.
     */
    fun all(): List<TrustedCa> = data.read()

    /** Stores [ca], replacing the one with its id. */
    fun put(ca: TrustedCa) = data.update { list -> list.filterNot { it.id == ca.id } + ca }

    /**
     * An unknown id leaves the list as it was.
     */
    fun remove(id: String) = data.update { list -> list.filterNot { it.id == id } }
}

/** A CA key read from a pasted line; [hostPattern] is the line's own, when it has one. */
data class ParsedCaKey(
    val hostPattern: String?,
    val keyType: String,
    val publicKey: String,
    val fingerprint: String,
    val comment: String,
)

/**
 * Reads a CA key as a public key line (`ssh-ed25519 AAAA… comment`) or a known_hosts line
 * (`@cert-authority *.example.com ssh-ed25519 AAAA… comment`).
 */
object CaKeyParser {
    fun parse(text: String): ParsedCaKey? {
        // For "@cert-authority *.example.com ssh-ed25519 <blob> ops key", the marker is dropped,
        // then the pattern, leaving key type, blob and "ops key" as the comment.
        var fields = text.trim().split(Regex("\\s+"))
        if (fields.firstOrNull() == "@cert-authority") fields = fields.drop(1)
        // A known_hosts line puts its host pattern before the key type.
        val pattern = fields.firstOrNull()?.takeIf { fields.size >= 3 && !isKeyType(it) && isKeyType(fields[1]) }
        if (pattern != null) fields = fields.drop(1)
        // A line with no key blob after the type is not a key.
        if (fields.size < 2) return null
        // Any line MINA cannot resolve to a public key gives null.
        val key = runCatching {
            PublicKeyEntry.parsePublicKeyEntry("${fields[0]} ${fields[1]}")
                .resolvePublicKey(null, emptyMap(), PublicKeyEntryResolver.FAILING)
        }.getOrNull() ?: return null
        // The fingerprint is computed from the parsed key, and the remaining fields are joined
        // with single spaces as the comment.
        return ParsedCaKey(pattern, fields[0], fields[1], KeyUtils.getFingerPrint(key), fields.drop(2).joinToString(" "))
    }

    private fun isKeyType(field: String) = field.startsWith("ssh-") || field.startsWith("ecdsa-") || field.startsWith("sk-")
}

/**
 * OpenSSH host patterns: comma-separated globs (`*`, `?`), `!` to exclude, and `[host]:port` for
 * a port other than 22.
 */
object HostPattern {
    /** Whether [pattern] is valid and takes in at least one host. */
    fun coversAnyHost(pattern: String): Boolean =
        parse(pattern)?.any { !it.isNegated } ?: false

    /** Trimmed, lower case, one comma between entries. */
    fun normalize(pattern: String): String =
        pattern.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.joinToString(",")

    /**
     * An invalid or empty pattern matches nothing.
     */
    fun matches(pattern: String, host: String, port: Int): Boolean =
        parse(pattern)?.let { HostPatternsHolder.isHostMatch(host, port, it) } ?: false

    private fun parse(pattern: String) = runCatching {
        // Lower case and trimmed entries go to MINA; any parse error or an empty result gives
        // null.
        HostPatternsHolder.parsePatterns(normalize(pattern).split(',').filter { it.isNotEmpty() })
    }.getOrNull()?.takeIf { it.isNotEmpty() }
}
