/*
 * Tracks dragging a host row onto another in window coordinates. Rows report their drawn bounds as
 * they lay out, drag gestures move the pointer, and end picks the row under the pointer as the
 * drop target.
 */
package app.garrinor.ui.host

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import app.garrinor.shared.host.Host

/**
 * A host row being dragged onto another: the rows say where they are drawn, and the row under the
 * pointer when the drag ends is the drop target (its host's group is where the dragged host goes).
 */
@Stable
class HostDragState {
    /** The host being dragged, or null. */
    var dragging: Host? by mutableStateOf(null)
        private set

    /** The pointer, in window coordinates. */
    var pointer: Offset by mutableStateOf(Offset.Zero)
        private set

    /**
     * A plain map, not Compose state: bounds change on every layout and must not cause
     * recomposition themselves.
     */
    private val bounds = HashMap<String, Rect>()

    /** Where the row of host [id] is drawn, in window coordinates. */
    fun setHostBounds(id: String, rect: Rect) {
        bounds[id] = rect
    }

    /** Forgets a row that is no longer drawn, so nothing drops onto it. */
    fun clearHostBounds(id: String) {
        bounds.remove(id)
    }

    fun start(host: Host, at: Offset) {
        dragging = host
        pointer = at
    }

    fun moveBy(delta: Offset) {
        // Deltas add up from the start point, so the pointer follows the finger across rows.
        pointer += delta
    }

    /** The id of the row under the pointer, other than the dragged host's own. */
    val targetId: String?
        get() = dragging?.let { dragged -> bounds.entries.firstOrNull { it.key != dragged.id && it.value.contains(pointer) }?.key }

    /** Ends the drag: the dragged host and the row it was dropped on, when there is one. */
    fun end(): Pair<Host, String>? {
        // A drop needs both a dragged host and a target row; the drag is cleared either way.
        val drop = dragging?.let { host -> targetId?.let { host to it } }
        dragging = null
        return drop
    }
}
