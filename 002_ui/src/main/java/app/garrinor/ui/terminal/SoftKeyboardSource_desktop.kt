package app.garrinor.ui.terminal

import androidx.compose.ui.input.key.KeyEvent

/** Desktop: no event is ever treated as soft-keyboard-originated. */
@Suppress("UNUSED_PARAMETER")
internal fun isSoftKeyboardEvent(event: KeyEvent): Boolean = false
