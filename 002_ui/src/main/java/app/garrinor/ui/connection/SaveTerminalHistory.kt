/*
 * Persists a snapshot fixed at construction under its key and label.
 */
package app.garrinor.ui.connection

import app.garrinor.shared.terminal.TerminalHistoryStore
import kotlinx.coroutines.CoroutineScope

/**
 * Сохраняет готовый снимок строк терминала в хранилище истории.
 */
internal class SaveTerminalHistory(
    private val store: TerminalHistoryStore,
    private val historyKey: String,
    private val snapshot: List<String>,
    private val label: String,
) {
    /**
     * There is no runCatching here, so any save failure propagates to whoever invokes this step.
     */
    suspend operator fun invoke(scope: CoroutineScope) { store.save(historyKey, snapshot, label) }
}
