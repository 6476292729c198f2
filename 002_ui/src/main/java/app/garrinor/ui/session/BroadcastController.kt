/*
 * Keeps the broadcast panel's set of selected pane ids in Compose state and sends one command line
 * to the selected panes. The targets come in with each call and are not stored. Ids of panes that
 * have since gone simply stay unmatched, because counts and sends only look at ids present in the
 * given list.
 */
package app.garrinor.ui.session

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One pane a broadcast can reach: [send] types a line into it and tells whether it got there.
 * [production] marks a production host's pane.
 */
data class BroadcastTarget(
    val id: String,
    val label: String,
    val production: Boolean,
    val send: (String) -> Boolean,
)

/** The broadcast panel's selection of targets, by id, and the send to them. */
@Stable
class BroadcastController {
    /**
     * The set is immutable and replaced on each change, so every write is a new value that Compose
     * observes.
     */
    private var selected: Set<String> by mutableStateOf(emptySet())

    fun isSelected(id: String): Boolean = id in selected

    fun toggle(id: String) {
        selected = if (id in selected) selected - id else selected + id
    }

    fun selectAll(targets: List<BroadcastTarget>) {
        // Adds to the existing selection, so selected ids outside [targets] stay selected.
        selected = selected + targets.map { it.id }
    }

    fun clearSelection() {
        selected = emptySet()
    }

    fun selectedCount(targets: List<BroadcastTarget>): Int = targets.count { it.id in selected }

    fun selectedProductionCount(targets: List<BroadcastTarget>): Int =
        targets.count { it.id in selected && it.production }

    /** Whether sending [command] reaches a production host, which is asked about first. */
    fun needsProductionConfirmation(command: String, targets: List<BroadcastTarget>): Boolean =
        command.isNotBlank() && selectedProductionCount(targets) > 0

    /** Runs [command] on each selected target; how many it reached. */
    fun send(command: String, targets: List<BroadcastTarget>): Int {
        if (command.isBlank()) return 0
        // A carriage return ends the typed line. count counts only targets whose send returned
        // true, e.g. three selected panes with one refusing gives 2.
        return targets.filter { it.id in selected }.count { it.send(command + "\r") }
    }
}
