/*
 * Turns a key press into the bytes an xterm-compatible terminal expects, and picks out the few
 * chords the terminal keeps for itself. mapTerminalKey first tries the keypad, function, cursor
 * and editing tables. It then falls back to a control character or the typed character, with ESC
 * in front for Alt, and small helpers build the CSI and SS3 forms. clipboardChord is a separate
 * check for copy and paste chords. isImeOwnedPrintable uses the same printable test as
 * mapTerminalKey, so the IME path and the key path agree on which characters are plain text.
 */
package app.garrinor.ui.terminal

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/** Escape, which starts every sequence below and is the Alt (meta) prefix. */
private const val ESC = "\u001b"

/** Control Sequence Introducer. */
private const val CSI = "$ESC["

/** Single Shift 3, the application-mode prefix. */
private const val SS3 = "${ESC}O"

/** What AWT reports as the character of a key that types none. */
private const val CHAR_UNDEFINED = 0xFFFF

/** Letter keys in order, so Ctrl+key gives the control character by position on any layout. */
private val LETTER_KEYS = listOf(
    Key.A, Key.B, Key.C, Key.D, Key.E, Key.F, Key.G, Key.H, Key.I, Key.J, Key.K, Key.L, Key.M,
    Key.N, Key.O, Key.P, Key.Q, Key.R, Key.S, Key.T, Key.U, Key.V, Key.W, Key.X, Key.Y, Key.Z,
)

/** F5 to F12 as xterm numbers them (`CSI n ~`); 16 and 22 are skipped. */
private val FUNCTION_TILDE = mapOf(
    Key.F5 to 15, Key.F6 to 17, Key.F7 to 18, Key.F8 to 19,
    Key.F9 to 20, Key.F10 to 21, Key.F11 to 23, Key.F12 to 24,
)

/** Final bytes of F1 to F4 (`SS3 P` … `SS3 S`). */
private val FUNCTION_SS3 = mapOf(Key.F1 to 'P', Key.F2 to 'Q', Key.F3 to 'R', Key.F4 to 'S')

/** Keypad keys in application keypad mode (DECKPAM): `SS3` and these final bytes. */
private val KEYPAD_APPLICATION = mapOf(
    Key.NumPad0 to 'p', Key.NumPad1 to 'q', Key.NumPad2 to 'r', Key.NumPad3 to 's', Key.NumPad4 to 't',
    Key.NumPad5 to 'u', Key.NumPad6 to 'v', Key.NumPad7 to 'w', Key.NumPad8 to 'x', Key.NumPad9 to 'y',
    Key.NumPadMultiply to 'j', Key.NumPadAdd to 'k', Key.NumPadComma to 'l', Key.NumPadSubtract to 'm',
    Key.NumPadDot to 'n', Key.NumPadDivide to 'o', Key.NumPadEnter to 'M', Key.NumPadEquals to 'X',
)

/** The chords the terminal keeps for the clipboard instead of sending them. */
internal enum class ClipboardChord { Copy, Paste }

/** Whether this is the Insert key (Ctrl+Insert copies, Shift+Insert pastes). */
internal val KeyEvent.isInsertKey: Boolean get() = key == Key.Insert

/**
 * The bytes xterm sends for [key], as text, or null when the key sends nothing here (a modifier
 * alone, a Ctrl chord with no control character), so other handlers may take it.
 *
 * [codePoint] is the character the key typed. Modifiers on cursor, editing and function keys use
 * xterm's parameter `1 + shift + 2·alt + 4·ctrl`; on characters Ctrl makes the control character
 * and Alt prefixes ESC. [appCursor] (DECCKM) and [appKeypad] (DECKPAM) pick the `SS3` forms.
 */
internal fun mapTerminalKey(
    key: Key,
    ctrl: Boolean,
    codePoint: Int,
    alt: Boolean,
    shift: Boolean,
    appCursor: Boolean,
    appKeypad: Boolean,
): String? {
    // The xterm modifier parameter. A value of 1 means no modifiers and selects the short forms;
    // Ctrl+Shift gives 1 + 1 + 4 = 6, and Alt+Ctrl gives 1 + 2 + 4 = 7.
    val mod = 1 + (if (shift) 1 else 0) + (if (alt) 2 else 0) + (if (ctrl) 4 else 0)
    // Application keypad mode is checked before everything else, including modifiers, so keypad
    // keys in that mode never carry a modifier parameter. NumPad Enter sends SS3 M here instead of
    // a carriage return.
    if (appKeypad) KEYPAD_APPLICATION[key]?.let { return "$SS3$it" }
    // F1 to F4 switch from SS3 to CSI when modified; for example Shift+F1 gives ESC [ 1 ; 2 P.
    FUNCTION_SS3[key]?.let { return if (mod > 1) "${CSI}1;$mod$it" else "$SS3$it" }
    // For example, Ctrl+F5 gives ESC [ 15 ; 5 ~.
    FUNCTION_TILDE[key]?.let { return tilde(it, mod) }
    // On the keys below, Alt becomes an ESC prefix instead of a parameter.
    val meta = if (alt) ESC else ""
    when (key) {
        // Ctrl+Up gives ESC [ 1 ; 5 A in either cursor mode, because the modifier form takes
        // precedence over the mode.
        Key.DirectionUp -> return cursorKey(ArrowKey.Up, mod, appCursor)
        Key.DirectionDown -> return cursorKey(ArrowKey.Down, mod, appCursor)
        Key.DirectionRight -> return cursorKey(ArrowKey.Right, mod, appCursor)
        Key.DirectionLeft -> return cursorKey(ArrowKey.Left, mod, appCursor)
        Key.MoveHome -> return homeEnd('H', mod, appCursor)
        Key.MoveEnd -> return homeEnd('F', mod, appCursor)
        Key.Insert -> return tilde(2, mod)
        Key.Delete -> return tilde(3, mod)
        Key.PageUp -> return tilde(5, mod)
        Key.PageDown -> return tilde(6, mod)
        // Enter ignores Ctrl and Shift. NumPad Enter only reaches this branch when application
        // keypad mode is off.
        Key.Enter, Key.NumPadEnter -> return "$meta\r"
        // Ctrl+Backspace sends ^H, which shells bind to erasing a word.
        Key.Backspace -> return meta + if (ctrl) "\b" else "\u007f"
        // Ctrl+Tab is left to the app's tab switching.
        Key.Tab -> return when {
            ctrl -> null
            // Shift+Tab sends back-tab (CSI Z) and drops any Alt prefix.
            shift -> "${CSI}Z"
            else -> "$meta\t"
        }
        Key.Escape -> return "$meta$ESC"
    }
    // Keys not handled above end here. With Ctrl they become the control character, or null when
    // the chord has none; without Ctrl they give the typed character if it is printable.
    val text = if (ctrl) controlChar(key, codePoint) else printable(codePoint)
    return text?.let { meta + it }
}

/** An arrow, in the mode's plain form or, with modifiers, as `CSI 1 ; m X`. */
private fun cursorKey(arrow: ArrowKey, mod: Int, appCursor: Boolean): String =
    if (mod > 1) "${CSI}1;$mod${arrow.finalByte}" else arrowSequence(arrow, appCursor)

/** Home (`H`) or End (`F`), which follow the cursor-key mode like the arrows. */
private fun homeEnd(final: Char, mod: Int, appCursor: Boolean): String = when {
    // With modifiers, Home and End use the CSI 1 ; m form even in application cursor mode; for
    // example Shift+End is ESC [ 1 ; 2 F.
    mod > 1 -> "${CSI}1;$mod$final"
    appCursor -> "$SS3$final"
    else -> "$CSI$final"
}

/** An editing or function key `CSI n ~`, with modifiers `CSI n ; m ~`. */
private fun tilde(n: Int, mod: Int): String = if (mod > 1) "$CSI$n;$mod~" else "$CSI$n~"

/**
 * The control character Ctrl makes of [key] / [codePoint]: letters by key position, Space and @
 * give NUL, `[ \ ] ^ _` give ESC, FS, GS, RS, US. Null for any other Ctrl chord.
 */
private fun controlChar(key: Key, codePoint: Int): String? {
    // The position in LETTER_KEYS decides the character, so Ctrl+C is 2 + 1 = 3 (ETX) whatever
    // character the layout puts on that key.
    val letter = LETTER_KEYS.indexOf(key)
    if (letter >= 0) return (letter + 1).toChar().toString()
    val code = when {
        // Space and the bracket keys match either by key or by character; ^ and _ match only by
        // character.
        key == Key.Spacebar || codePoint == ' '.code || codePoint == '@'.code -> 0
        key == Key.LeftBracket || codePoint == '['.code -> 0x1b
        key == Key.Backslash || codePoint == '\\'.code -> 0x1c
        key == Key.RightBracket || codePoint == ']'.code -> 0x1d
        codePoint == '^'.code -> 0x1e
        codePoint == '_'.code -> 0x1f
        // AWT may hand over the control character already made.
        codePoint in 1..31 -> codePoint
        else -> return null
    }
    return code.toChar().toString()
}

/** [codePoint] as text when it is a printable character, else null. */
private fun printable(codePoint: Int): String? {
    // Rejects C0 controls, DEL and the no-character marker before the broader checks.
    if (codePoint < 32 || codePoint == 0x7f || codePoint == CHAR_UNDEFINED) return null
    // Out-of-range values and lone surrogate halves cannot be turned into a string by
    // Character.toChars here.
    if (!Character.isValidCodePoint(codePoint) || codePoint in 0xD800..0xDFFF) return null
    // This check also catches the C1 controls 0x80 to 0x9F.
    if (Character.isISOControl(codePoint)) return null
    return String(Character.toChars(codePoint))
}

/**
 * Ctrl+Shift+C and Ctrl+Insert copy; Ctrl+Shift+V and Shift+Insert paste. [insert] tells whether
 * [key] is the Insert key. Alt with any of them is not a chord.
 */
internal fun clipboardChord(ctrl: Boolean, shift: Boolean, alt: Boolean, insert: Boolean, key: Key): ClipboardChord? {
    // Any chord that includes Alt is never a clipboard chord.
    if (alt) return null
    if (insert) {
        return when {
            // Ctrl+Shift+Insert matches neither branch and gives null.
            ctrl && !shift -> ClipboardChord.Copy
            shift && !ctrl -> ClipboardChord.Paste
            else -> null
        }
    }
    // C and V need both Ctrl and Shift, so plain Ctrl+C is not a chord and stays a key.
    if (!ctrl || !shift) return null
    return when (key) {
        Key.C -> ClipboardChord.Copy
        Key.V -> ClipboardChord.Paste
        else -> null
    }
}

/**
 * Whether a key typing [codePoint] belongs to the IME in IME mode ([ime]): a plain printable
 * character, whose text arrives through the IME field instead. Ctrl and Alt chords stay keys.
 */
internal fun isImeOwnedPrintable(ime: Boolean, ctrl: Boolean, alt: Boolean, codePoint: Int): Boolean =
    ime && !ctrl && !alt && printable(codePoint) != null
