/*
 * Describes a finished runbook run and keeps the history of runs in the vault under the
 * runbook-run kind. Every vault access is synchronized on the vault object itself, so the unlock
 * check and the read or write count as one step for any other code that locks the same object.
 */
package app.garrinor.shared.runbook

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.listAs
import app.garrinor.shared.vault.putAs
import kotlinx.serialization.Serializable

/** How a run ended. */
@Serializable
enum class RunbookRunOutcome { DONE, DONE_WITH_FAILURES, FAILED, STOPPED }

/** What a run did on its host: steps finished of the total, and the first failed step (1-based). */
@Serializable
data class RunbookHostOutcome(
    val label: String,
    val stepsDone: Int,
    val stepsTotal: Int,
    val failedStepNumber: Int?,
)

/** One finished run in the history. */
@Serializable
data class RunbookRunRecord(
    val id: String,
    val runbookId: String,
    val startedAt: Long,
    val durationMillis: Long,
    val outcome: RunbookRunOutcome,
    val host: RunbookHostOutcome,
) {
    companion object {
        /** The record kind runs are stored under. */
        const val KIND = "runbook-run"
    }
}

/** The run history, kept in the vault. While the vault is locked there is none, and runs are dropped. */
class VaultRunbookRunStore(private val vault: Vault) {
    /** Every recorded run, newest first. */
    fun list(): List<RunbookRunRecord> = synchronized(vault) {
        // Sorting happens after the lock is released, on the list already read.
        if (vault.isUnlocked()) vault.listAs<RunbookRunRecord>(RunbookRunRecord.KIND) else emptyList()
    }.sortedByDescending { it.startedAt }

    fun append(record: RunbookRunRecord) {
        synchronized(vault) {
            // A run recorded while the vault is locked is skipped without an error.
            if (vault.isUnlocked()) vault.putAs(RunbookRunRecord.KIND, record.id, record)
        }
    }
}
