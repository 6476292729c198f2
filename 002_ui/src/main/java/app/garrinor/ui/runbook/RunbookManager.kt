/*
 * Keeps an observable, label-sorted list of saved runbooks read from the vault, and writes edits
 * back through it. Construction, save and delete each end in reload, so the list matches the vault
 * after every change. Entries are reused by id, so state held on an entry survives a reload.
 */
package app.garrinor.ui.runbook

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

import app.garrinor.shared.runbook.Runbook
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.listAs
import app.garrinor.shared.vault.putAs

/**
 * The saved runbooks, kept in the vault. While the vault is locked there are none; [reload] reads
 * them again after an unlock or a sync.
 */
@Stable
class RunbookManager(private val vault: Vault) {
    /** The runbooks by label; an entry keeps its holder across reloads while its id stays. */
    var runbooks: List<RunbookEntry> by mutableStateOf(emptyList())
        private set

    init {
        // Runs at construction, so the list is filled at once; it stays empty if the vault starts
        // locked.
        reload()
    }

    fun reload() {
        // Locking on the vault makes the unlock check and the listing one step, so the vault
        // cannot lock between them.
        val saved = synchronized(vault) {
            if (vault.isUnlocked()) vault.listAs<Runbook>(Runbook.KIND) else emptyList()
        }.sortedBy { it.label.lowercase() }
        val old = runbooks.associateBy { it.id }
        // An entry whose id is still saved is kept and given the new runbook; ids no longer in the
        // vault drop out.
        runbooks = saved.map { runbook -> old[runbook.id]?.also { it.runbook = runbook } ?: RunbookEntry(runbook) }
    }

    /** Saves [draft] as a new runbook or over the one it edits; a blank group files it under none. */
    internal fun save(draft: RunbookDraft): Runbook {
        // Tags are trimmed and blank ones dropped, so [" ops ", " "] becomes ["ops"]; a group of "
        // " becomes null.
        val runbook = Runbook(
            id = draft.id ?: UUID.randomUUID().toString(),
            label = draft.label.trim(),
            description = draft.description.trim(),
            steps = draft.steps,
            tags = draft.tags.map { it.trim() }.filter { it.isNotEmpty() },
            policy = draft.policy,
            group = draft.group?.trim()?.ifEmpty { null },
        )
        vault.putAs(Runbook.KIND, runbook.id, runbook)
        reload()
        return runbook
    }

    fun delete(id: String) {
        vault.delete(Runbook.KIND, id)
        reload()
    }
}
