package app.garrinor.ui.vnc

import androidx.compose.ui.geometry.Offset

/** Holds the most recent pointer position, from the input loop to the frame that draws it. */
internal class LatestPointer {
    /**
     * Null until a first position arrives, and again once taken; each write replaces the last.
     */
    @Volatile
    private var value: Offset? = null

    fun publish(position: Offset) {
        value = position
    }

    /** The newest position not yet taken, or null. */
    fun take(): Offset? = value.also { value = null }
}
