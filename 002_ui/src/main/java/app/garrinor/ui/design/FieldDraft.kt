package app.garrinor.ui.design

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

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
