/*
 * Decides which vault record kinds belong to this device only, by membership in a fixed set of
 * kinds. Both checks answer the same question: a kind is local by default for sync sign-in and
 * terminal history.
 */
package app.garrinor.shared.sync

import app.garrinor.shared.terminal.TerminalHistoryRecord
import app.garrinor.shared.vault.VaultRecord

/** The vault record kind this device's sync sign-in (its refresh token) is kept under. */
const val SYNC_SESSION_KIND = "sync-session"

/**
 * The records that belong to this device alone: sync never sends or replaces them, and clearing
 * the synced records keeps them.
 */
class DeviceLocalRecords(
    private val kinds: Set<String> = setOf(SYNC_SESSION_KIND, TerminalHistoryRecord.KIND),
) {
    /**
     * An exact, case-sensitive match on the kind string.
     */
    fun isLocal(kind: String): Boolean = kind in kinds

    fun survivesClear(record: VaultRecord): Boolean = isLocal(record.kind)
}
