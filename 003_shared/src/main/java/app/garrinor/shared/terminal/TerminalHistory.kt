/*
 * Keeps the commands typed per host as TerminalHistoryRecord values in the vault, one record a key
 * under KIND. Saves merge new commands into the stored list on the IO dispatcher, deletes strip
 * one command out of every record, and reads list them all. Each of these holds the vault's
 * monitor and checks that it is unlocked first, returning nothing or doing nothing while it is
 * locked.
 */
package app.garrinor.shared.terminal

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.getAs
import app.garrinor.shared.vault.listAs
import app.garrinor.shared.vault.putAs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * The commands typed in sessions with one [key] (a host), oldest first, and the [label] the host
 * had when they were last saved.
 */
@Serializable
data class TerminalHistoryRecord(
    val key: String,
    val label: String,
    val commands: List<String>,
    val updatedAt: Long,
) {
    companion object {
        /** The record kind histories are stored under. */
        const val KIND = "terminal-history"
    }
}

/** The most commands kept a key; the oldest go first. */
private const val MAX_COMMANDS = 500

/** Where command history is kept, one record a key. */
interface TerminalHistoryStore {
    fun records(): List<TerminalHistoryRecord>

    /**
     * Adds [commands] to [key]'s record as the newest ones; a command already there moves up
     * rather than appearing twice.
     */
    suspend fun save(key: String, commands: List<String>, label: String)

    /** Removes [command] from every record. */
    fun deleteCommand(command: String)
}

/** History in the vault. While the vault is locked there is none, and writes are dropped. */
class VaultTerminalHistoryStore(private val vault: Vault) : TerminalHistoryStore {
    // Every step holds the vault's own lock, so it can't be locked between the check and the
    // write, and two merges into one record don't lose each other's commands.
    override fun records(): List<TerminalHistoryRecord> = synchronized(vault) {
        if (vault.isUnlocked()) vault.listAs(TerminalHistoryRecord.KIND) else emptyList()
    }

    override suspend fun save(key: String, commands: List<String>, label: String) {
        // The blocking vault work runs off the caller's thread. The call returns once the merge
        // has written the record or has found the vault locked.
        withContext(Dispatchers.IO) { merge(key, commands, label) }
    }

    override fun deleteCommand(command: String) {
        synchronized(vault) {
            if (!vault.isUnlocked()) return
            for (record in vault.listAs<TerminalHistoryRecord>(TerminalHistoryRecord.KIND)) {
                // Records without the command are left as they are, so their label and updatedAt
                // do not change.
                if (command !in record.commands) continue
                val left = record.commands.filter { it != command }
                // A record that the removal leaves empty is deleted rather than kept with an empty
                // list.
                if (left.isEmpty()) {
                    vault.delete(TerminalHistoryRecord.KIND, record.key)
                } else {
                    vault.putAs(TerminalHistoryRecord.KIND, record.key, record.copy(commands = left))
                }
            }
        }
    }

    private fun merge(key: String, commands: List<String>, label: String) {
        synchronized(vault) {
            if (!vault.isUnlocked()) return
            // A missing record counts as no commands, so the first save for a key creates it.
            val old = vault.getAs<TerminalHistoryRecord>(TerminalHistoryRecord.KIND, key)?.commands.orEmpty()
            // Insertion order is recency: a command seen again is taken out and put back last.
            val merged = LinkedHashSet(old)
            // Blank commands are dropped. For example, old [ls, cd, pwd] with new [cd, top] gives
            // [ls, pwd, cd, top]. A command repeated within the new list ends up once, at its last
            // position.
            commands.filter { it.isNotBlank() }.forEach { merged.remove(it); merged.add(it) }
            // Only the newest MAX_COMMANDS are kept. With 503 merged entries, the first three,
            // which are the oldest, are dropped.
            val kept = merged.toList().takeLast(MAX_COMMANDS)
            // Label and timestamp are replaced on every save, even when no command is new.
            val record = TerminalHistoryRecord(key, label, kept, System.currentTimeMillis())
            vault.putAs(TerminalHistoryRecord.KIND, key, record)
        }
    }
}
