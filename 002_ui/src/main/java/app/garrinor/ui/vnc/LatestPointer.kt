package app.garrinor.ui.vnc

import androidx.compose.ui.geometry.Offset

/** Holds the most recent pointer position. */
internal class LatestPointer {
    /**
     * Null until a first position arrives; each write replaces the last.
     */
    var value: Offset? = null
}
