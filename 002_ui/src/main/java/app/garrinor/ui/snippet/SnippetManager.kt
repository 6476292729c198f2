package app.garrinor.ui.snippet

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.listAs
import app.garrinor.shared.vault.putAs

/**
 * A run that waits for the user: [missing] vault names need a value, or the terminal is
 * [recording] and the run would write its secrets into the recording.
 */
class SnippetPendingRun internal constructor(
    val snippet: Snippet,
    val missing: List<String>,
    val recording: Boolean,
    internal val sendWithNewline: Boolean,
    internal val sink: (text: String, secrets: List<String>) -> Unit,
)

/**
 * The saved snippets, kept in the vault, and their runs. While the vault is locked there are none;
 * [reload] reads them again after an unlock or a sync.
 */
@Stable
class SnippetManager(private val vault: Vault) {
    /** The snippets by title; an entry keeps its holder across reloads while its id stays. */
    var snippets: List<SnippetEntry> by mutableStateOf(emptyList())
        private set

    /** A run waiting for [SnippetRunDialog]; keys go to the dialog meanwhile. */
    var pendingRun: SnippetPendingRun? by mutableStateOf(null)
        private set

    init {
        reload()
    }

    fun reload() {
        val saved = synchronized(vault) {
            if (vault.isUnlocked()) vault.listAs<Snippet>(Snippet.KIND) else emptyList()
        }.sortedBy { it.title.lowercase() }
        val old = snippets.associateBy { it.id }
        snippets = saved.map { snippet -> old[snippet.id]?.also { it.snippet = snippet } ?: SnippetEntry(snippet) }
    }

    /** Saves a snippet, new when [id] is null; blank group and hotkey are none. */
    fun save(id: String?, title: String, command: String, group: String?, hotkey: String?): Snippet {
        val snippet = Snippet(
            id = id ?: UUID.randomUUID().toString(),
            title = title.trim(),
            command = command,
            group = group?.trim()?.ifEmpty { null },
            hotkey = hotkey?.trim()?.ifEmpty { null },
        )
        vault.putAs(Snippet.KIND, snippet.id, snippet)
        reload()
        return snippet
    }

    fun delete(id: String) {
        vault.delete(Snippet.KIND, id)
        reload()
    }

    /**
     * Runs snippet [id]: its vault placeholders are filled in and the line goes to [sink] with the
     * filled-in secrets, which the terminal masks in its history; Enter follows when
     * [sendWithNewline]. A name the vault lacks, or secrets on a [recording] terminal, make it a
     * [pendingRun] instead.
     */
    fun run(id: String, recording: Boolean, sendWithNewline: Boolean, sink: (text: String, secrets: List<String>) -> Unit) {
        val snippet = snippets.firstOrNull { it.id == id }?.snippet ?: return
        val filled = fillVaultPlaceholders(snippet.command) { vaultSecret(vault, it) }
        val exposes = recording && (filled.secrets.isNotEmpty() || filled.missing.isNotEmpty())
        if (filled.missing.isEmpty() && !exposes) {
            sink(filled.text + if (sendWithNewline) "\r" else "", filled.secrets)
        } else {
            pendingRun = SnippetPendingRun(snippet, filled.missing, exposes, sendWithNewline, sink)
        }
    }

    /** Sends the [pendingRun], with [values] for its missing names; kept waiting while one lacks a value. */
    fun completeRun(values: Map<String, String>) {
        val request = pendingRun ?: return
        val filled = fillVaultPlaceholders(request.snippet.command) { name -> vaultSecret(vault, name) ?: values[name] }
        if (filled.missing.isNotEmpty()) return
        pendingRun = null
        request.sink(filled.text + if (request.sendWithNewline) "\r" else "", filled.secrets)
    }

    /** Drops the [pendingRun] unsent. */
    fun dismissRun() {
        pendingRun = null
    }
}
