/*
 * Reads the history store's records, giving an empty list when no store is supplied.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.TerminalHistoryRecord
import app.garrinor.shared.terminal.TerminalHistoryStore

internal fun loadCommandHistory(history: TerminalHistoryStore?): List<TerminalHistoryRecord> =
    history?.records().orEmpty()
