package app.garrinor.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.garrinor.ui.app.LocalUserActivity

/**
 * The editing state of a text field whose text is owned elsewhere: remembers the last
 * [TextFieldValue] the field reported, so selection and composition survive while the owner's
 * text still matches it, and decides where the caret goes when it doesn't.
 */
@Stable
class FieldDraft(private val masked: Boolean = false, private val singleLine: Boolean = true) {
    private var anchor by mutableStateOf<String?>(null)
    private var selection by mutableStateOf<TextRange?>(null)
    private var composition by mutableStateOf<TextRange?>(null)
    private var lastCurrent by mutableStateOf<String?>(null)
    private var emitted by mutableStateOf(false)

    // Caret a press that gained focus is expected to report next; that one echo is ignored.
    private var gestureCaret: Int? = null

    internal var onActivity: () -> Unit = {}
    internal var focused by mutableStateOf(false)
    internal var pressed: Boolean = false

    fun textFieldValue(text: String): TextFieldValue {
        val a = anchor
        return when {
            a == text -> TextFieldValue(
                text = text,
                selection = selection ?: TextRange(text.length),
                composition = composition,
            )
            // Owner text diverged from the field, so composition is dropped.
            a != null -> TextFieldValue(
                text = text,
                selection = TextRange(caretIn(text)),
            )
            focused && singleLine -> TextFieldValue(text, TextRange(text.length))
            else -> TextFieldValue(text)
        }
    }

    private fun caretIn(current: String): Int {
        // After an emitted edit the owner may have shortened the text; keep the caret where it
        // was, clamped to the new length, instead of jumping to the end.
        val truncated = emitted && current.length <= (anchor?.length ?: 0)
        // Anchor "hello" with caret 2, owner trims to "hell": caret stays 2; caret 5 trimmed to
        // "hel" clamps to 3.
        return if (truncated) (selection?.end ?: current.length).coerceAtMost(current.length) else current.length
    }

    fun accept(next: TextFieldValue, current: String, onText: (String) -> Unit) {
        val intended = gestureCaret
        gestureCaret = null
        // Swallows only the one collapsed-caret echo from the press that gained focus, so the
        // select-all set there isn't replaced by the tap's caret.
        if (
            next.text == anchor &&
            next.selection.collapsed &&
            intended != null &&
            next.selection.end == intended
        ) return
        // While the owner's text is unchanged, compare against what the field last showed.
        val previous = if (lastCurrent == current) (anchor ?: current) else current
        lastCurrent = current
        anchor = next.text
        selection = next.selection
        composition = next.composition
        // Reports when the field's text differs from the baseline or from what the owner holds.
        emitted = next.text != previous || next.text != current
        if (emitted) {
            onActivity()
            onText(next.text)
        }
    }

    fun focusGained(text: String, selectAll: Boolean) {
        val selectable = !masked && singleLine
        if (selectAll && selectable && text.isNotEmpty()) {
            // Without a press nothing echoes; a press reports the restored caret, or 0 on fresh
            // text.
            gestureCaret = when {
                !pressed -> null
                anchor == text -> selection?.end
                else -> 0
            }
            anchor = text
            selection = TextRange(0, text.length)
            emitted = false
            composition = null
        }
    }

    fun focusLost() {
        anchor = null
        lastCurrent = null
        emitted = false
        gestureCaret = null
        selection = null
        composition = null
    }
}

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
