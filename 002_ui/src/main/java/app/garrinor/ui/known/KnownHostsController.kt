package app.garrinor.ui.known

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.ssh.KnownHostStore

/**
 * The host keys the transport trusts, as the known-hosts view lists them: each with whether its
 * host last presented another key. Removing one makes the next connection ask again.
 */
@Stable
class KnownHostsController(private val store: KnownHostStore) {
    /** Sorted by host, then port. */
    var entries: List<KnownHostEntry> by mutableStateOf(emptyList())
        private set

    init {
        refresh()
    }

    fun refresh() {
        entries = store.all()
            .sortedWith(compareBy({ it.host.lowercase() }, { it.port }))
            .map { KnownHostEntry(it, if (it.changedFingerprint != null) KnownHostStatus.Changed else KnownHostStatus.Verified) }
    }

    fun remove(entry: KnownHostEntry) {
        store.remove(entry.host.host, entry.host.port)
        refresh()
    }
}

/**
 * `SHA256:AbCdEfGhIjKlMnOpQrStUvWxYz0123456789abcdef` →
 * `AbCdEfGhIj…cdef`; bodies of up to 16 characters are returned whole.
 */
fun shortFingerprint(fingerprint: String): String {
    // Only an exact "SHA256:" prefix is stripped; any other prefix counts toward length.
    val body = fingerprint.removePrefix("SHA256:")
    return if (body.length <= 16) body else "${body.take(10)}…${body.takeLast(4)}"
}
