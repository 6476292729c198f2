/*
 * Checks the key mapping that turns a Compose key, a typed code point, modifiers and the two
 * application-mode flags into the bytes sent to the PTY, following xterm conventions. It returns
 * null when the key sends nothing. It also checks which chords are taken for the clipboard instead
 * of being passed to the terminal.
 */
package app.garrinor.ui.terminal

import androidx.compose.ui.input.key.Key
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TerminalKeysTest {
    /** [key] typing [cp] (none by default), with the modifiers and both application modes given. */
    private fun send(
        key: Key,
        cp: Int = 0xFFFF,
        ctrl: Boolean = false,
        alt: Boolean = false,
        shift: Boolean = false,
        app: Boolean = false,
    ) = mapTerminalKey(key, ctrl, cp, alt, shift, app, app)

    @Test
    fun `keys map to xterm sequences in normal and application modes`() {
        // Ctrl with a letter sends its control code, here 0x03 for C.
        assertEquals("\u0003", send(Key.C, 'c'.code, ctrl = true))
        // Ctrl+Space sends NUL, and Ctrl+[ on the next line sends ESC.
        assertEquals("\u0000", send(Key.Spacebar, ' '.code, ctrl = true))
        assertEquals("\u001b", send(Key.LeftBracket, '['.code, ctrl = true))
        // Alt prefixes the typed character with ESC.
        assertEquals("\u001bx", send(Key.X, 'x'.code, alt = true))
        assertEquals("é", send(Key.E, 'é'.code))
        // Backspace sends DEL, not BS.
        assertEquals("\u007f", send(Key.Backspace))
        // Shift+Tab sends the back-tab sequence CSI Z.
        assertEquals("\u001b[Z", send(Key.Tab, shift = true))
        assertEquals("\u001b[A", send(Key.DirectionUp))
        // Application cursor mode switches arrows from CSI to SS3.
        assertEquals("\u001bOA", send(Key.DirectionUp, app = true))
        // A modifier forces the CSI form even in application mode. The parameter is 1 + 4 for
        // Ctrl, giving 5.
        assertEquals("\u001b[1;5C", send(Key.DirectionRight, ctrl = true, app = true))
        assertEquals("\u001bOP", send(Key.F1))
        // F5 uses the tilde form 15~, and Shift adds the parameter 1 + 1 = 2.
        assertEquals("\u001b[15;2~", send(Key.F5, shift = true))
        assertEquals("\u001b[3~", send(Key.Delete))
        // In application keypad mode, keypad 5 sends SS3 u instead of the digit that normal mode
        // types on the next line.
        assertEquals("\u001bOu", send(Key.NumPad5, '5'.code, app = true))
        assertEquals("5", send(Key.NumPad5, '5'.code))
        // A bare modifier key sends nothing.
        assertNull(send(Key.ShiftLeft, shift = true))
        // Ctrl+1 has no control code, so the mapping gives null rather than the plain digit.
        assertNull(send(Key.One, '1'.code, ctrl = true))
    }

    @Test
    fun `clipboard chords take ctrl+shift+C and V and the Insert pair`() {
        assertEquals(ClipboardChord.Copy, clipboardChord(ctrl = true, shift = true, alt = false, insert = false, key = Key.C))
        assertEquals(ClipboardChord.Paste, clipboardChord(ctrl = true, shift = true, alt = false, insert = false, key = Key.V))
        // Ctrl+Insert copies and Shift+Insert pastes. Both are recognised only when the insert
        // flag is set.
        assertEquals(ClipboardChord.Copy, clipboardChord(ctrl = true, shift = false, alt = false, insert = true, key = Key.Insert))
        assertEquals(ClipboardChord.Paste, clipboardChord(ctrl = false, shift = true, alt = false, insert = true, key = Key.Insert))
        // Ctrl+C alone is the interrupt and stays with the terminal.
        assertNull(clipboardChord(ctrl = true, shift = false, alt = false, insert = false, key = Key.C))
    }
}
