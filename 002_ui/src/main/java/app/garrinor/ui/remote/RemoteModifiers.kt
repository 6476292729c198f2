/*
 * Folds the left and right Ctrl, Alt and Shift keys into one modifier each, and tells whether a
 * held set includes a given one.
 */
package app.garrinor.ui.remote

import androidx.compose.ui.input.key.Key

/** A modifier key, whichever side of the keyboard. */
enum class RemoteModifier { Ctrl, Alt, Shift }

/** Which modifiers are held here. */
data class RemoteModifiers(val ctrl: Boolean, val alt: Boolean, val shift: Boolean) {
    /**
     * The when has no else, so a new modifier kind must be added here before it compiles.
     */
    fun holds(modifier: RemoteModifier): Boolean = when (modifier) {
        RemoteModifier.Ctrl -> ctrl
        RemoteModifier.Alt -> alt
        RemoteModifier.Shift -> shift
    }
}

/** The modifier [key] is, or null for any other key. */
fun remoteModifier(key: Key): RemoteModifier? = when (key) {
    Key.CtrlLeft, Key.CtrlRight -> RemoteModifier.Ctrl
    Key.AltLeft, Key.AltRight -> RemoteModifier.Alt
    Key.ShiftLeft, Key.ShiftRight -> RemoteModifier.Shift
    else -> null
}
