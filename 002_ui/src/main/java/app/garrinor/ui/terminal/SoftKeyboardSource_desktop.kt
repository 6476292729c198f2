package app.garrinor.ui.terminal

import androidx.compose.ui.input.key.KeyEvent

/** Desktop actual: no event is ever treated as soft-keyboard-originated. */
@Suppress("UNUSED_PARAMETER")
internal actual fun isSoftKeyboardEvent(event: KeyEvent): Boolean = false
