/*
 * Stores trusted host keys as a JSON list keyed by host and port. Every lookup reads the file
 * again, and put and remove rewrite it through JsonListFile.update, so a change shows up in the
 * next lookup.
 */
package app.garrinor.shared.ssh

import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * A host key the user trusted for [host]:[port]. [seen] is when it was trusted (ISO-8601).
 * [changedFingerprint] is set when the host last presented another key, which was refused.
 */
@Serializable
data class KnownHost(
    val host: String,
    val port: Int,
    val keyType: String,
    val fingerprint: String,
    val seen: String,
    val changedFingerprint: String? = null,
)

/** The trusted host keys, one per host and port, kept in [file]. */
class KnownHostStore(file: Path) {
    private val data = JsonListFile(file, KnownHost.serializer())

    fun all(): List<KnownHost> = data.read()

    /**
     * Host is compared as an exact string, so a name and its IP address are separate entries.
     */
    fun find(host: String, port: Int): KnownHost? = all().firstOrNull { it.host == host && it.port == port }

    /** Stores [known], replacing the entry for its host and port. */
    fun put(known: KnownHost) = data.update { list ->
        list.filterNot { it.host == known.host && it.port == known.port } + known
    }

    /**
     * Removing an unknown host still rewrites the file, with the list unchanged.
     */
    fun remove(host: String, port: Int) = data.update { list ->
        list.filterNot { it.host == host && it.port == port }
    }
}
