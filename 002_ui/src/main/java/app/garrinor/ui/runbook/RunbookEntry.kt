package app.garrinor.ui.runbook

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garrinor.shared.runbook.Runbook

/**
 * A stable holder for a [runbook], backed by snapshot state so rows whose value did not change can skip
 * recomposition.
 */
@Stable
class RunbookEntry(runbook: Runbook) {
    var runbook by mutableStateOf(runbook)
        internal set

    /**
     * Read from the current runbook each time, so it follows any replacement of it.
     */
    val id: String get() = runbook.id
}
