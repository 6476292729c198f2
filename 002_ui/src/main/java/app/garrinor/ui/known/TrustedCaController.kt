package app.garrinor.ui.known

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garrinor.shared.ssh.CaKeyParser
import app.garrinor.shared.ssh.HostPattern
import app.garrinor.shared.ssh.TrustedCa
import app.garrinor.shared.ssh.TrustedCaStore

/**
 * State holder for the trusted certificate authorities, built on injected
 * store / parser / id / clock functions; the caller maps the outcomes to UI.
 * A valid OpenSSH authorized_keys line may carry its own host pattern; the
 * optional pattern field overrides it and is required when the line carries
 * none.
 */
@Stable
public class TrustedCaController(
    private val store: TrustedCaStore,
    private val parser: CaKeyParser,
    private val newId: () -> String,
    private val now: () -> String = { "" },
) {
    /**
     * Trusted authorities as the store lists them, the reactive read model
     * for the screen, re-read after each mutation.
     */
    public var authorities: List<TrustedCa> by mutableStateOf(emptyList())
        private set

    init {
        // Loads the store at construction so the screen never shows the initial empty list while
        // the store already holds authorities.
        refresh()
    }

    /**
     * Parse and store the pasted CA line. The trimmed [hostPattern], or the
     * line's own pattern when it is blank, must be present
     * ([AddCaResult.MissingPattern] otherwise) and must cover at least one
     * host (see [HostPattern.coversAnyHost]; [AddCaResult.InvalidPattern]
     * otherwise). Patterns are stored normalized.
     */
    public fun add(keyText: String, hostPattern: String, label: String = ""): AddCaResult {
        val key = parser.parse(keyText) ?: return AddCaResult.InvalidKey
        // An explicit pattern wins over the line's own. A line without one falls back to an empty
        // string, which is then rejected as missing.
        val pattern = hostPattern.trim().ifBlank { key.hostPattern.orEmpty() }
        if (pattern.isBlank()) return AddCaResult.MissingPattern
        if (!HostPattern.coversAnyHost(pattern)) return AddCaResult.InvalidPattern
        // Normalizing before the duplicate check makes differently spelled forms of the same
        // pattern count as duplicates.
        val normalizedPattern = HostPattern.normalize(pattern)
        // The same CA for the same pattern is reported instead of stored again.
        if (store.all().any { it.fingerprint == key.fingerprint && it.hostPattern == normalizedPattern }) {
            return AddCaResult.Duplicate
        }
        // The id is drawn only after every check passes, so a rejected line never consumes one.
        val id = newId()
        store.put(
            TrustedCa(
                id = id,
                hostPattern = normalizedPattern,
                keyType = key.keyType,
                publicKey = key.publicKey,
                fingerprint = key.fingerprint,
                label = label.trim().ifBlank { key.comment },
                createdAt = now(),
            ),
        )
        // Refresh must come first because the check below reads `authorities`, not the store.
        refresh()
        // Confirm the write by reading it back from the store.
        if (authorities.none { it.id == id }) return AddCaResult.NotStored
        return AddCaResult.Added(id)
    }

    public fun remove(id: String) {
        store.remove(id)
        refresh()
    }

    public fun refresh() {
        authorities = store.all()
    }
}

/** Whether this authority covers [host] on [port] through its host glob. */
public fun TrustedCa.covers(
    host: String,
    port: Int,
): Boolean = HostPattern.matches(hostPattern, host, port)
