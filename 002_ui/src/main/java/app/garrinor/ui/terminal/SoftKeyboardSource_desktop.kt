package app.garrinor.ui.terminal

import androidx.compose.ui.input.key.KeyEvent

/** Desktop: no event is ever treated as soft-keyboard-originated. */
internal val KeyEvent.isSoftKeyboardEvent: Boolean
    get() = false
