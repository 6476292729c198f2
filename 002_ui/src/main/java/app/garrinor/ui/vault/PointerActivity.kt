/*
 * Treats a pointer event as user input only when an AWT event backs it. Events that Compose
 * generates itself carry none.
 */
package app.garrinor.ui.vault

import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.pointer.PointerEvent

/**
 * Tells pointer events a person caused from those Compose makes up itself, such as the move it
 * sends when content shifts under a still pointer: a made-up event carries no native event.
 */
internal class PointerActivity {
    fun isFromUser(event: PointerEvent): Boolean = event.awtEventOrNull != null
}
