package app.garrinor.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import app.garrinor.ui.app.LocalUserActivity

/**
 * Remembers a [FieldDraft] for [text]. Whenever the draft's focus changes it is
 * seeded from `text` on focus gain, or closed on focus loss.
 */
@Composable
fun rememberFieldDraft(
    text: String,
    selectAllOnFocus: Boolean = false,
    masked: Boolean = false,
    singleLine: Boolean = true,
): FieldDraft {
    // Recreated only when masked or singleLine change, so changes to text never reset the draft.
    val draft = remember(masked, singleLine) { FieldDraft(masked, singleLine) }
    val activity = LocalUserActivity.current
    // Refreshed after every composition so the draft reports to the current activity.
    SideEffect { draft.onActivity = activity }
    val focused = draft.focused
    LaunchedEffect(focused) {
        // Seeds from text as it is when focus changes.
        if (draft.focused) draft.focusGained(text, selectAllOnFocus) else draft.focusLost()
    }
    return draft
}

/**
 * Like [rememberFieldDraft], but selects all on focus only while [text] is
 * non-empty and still equals the value remembered when [keys] last changed.
 */
@Composable
fun rememberSeededDraft(
    text: String,
    vararg keys: Any,
): FieldDraft {
    // Holds the first text seen until keys change.
    val seeded = remember(*keys) { text }
    return rememberFieldDraft(text, selectAllOnFocus = text == seeded && text.isNotEmpty())
}

/**
 * Feeds this element's focus changes and pointer presses into [draft].
 */
fun Modifier.fieldFocus(draft: FieldDraft): Modifier =
    onFocusChanged { draft.focused = it.isFocused }.pointerInput(draft) {
        try {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees presses before descendants can consume them.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    draft.pressed = event.changes.any { it.pressed }
                }
            }
        } finally {
            // Clear the pressed state once the pointer scope ends.
            draft.pressed = false
        }
    }
