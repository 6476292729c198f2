package app.garrinor.shared.terminal

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class TerminalEmulatorTest {
    private fun TerminalEmulator.put(text: String) = feed(text.toByteArray())

    private fun TerminalSnapshot.text(line: Int) = lines[line].joinToString("") { it.text }.trimEnd()

    /** The visible rows' texts. */
    private fun TerminalEmulator.screen() = snapshot().let { s -> (s.scrollback until s.lines.size).map { s.text(it) } }

    @Test
    fun `UTF-8 and escapes split across feeds, wide characters and joined graphemes`() {
        val t = TerminalEmulator(10, 2)
        val bytes = "é\u001b[31mX\u001b[0m中e\u0301👩\u200D💻!".toByteArray()
        // One byte a feed splits every character and sequence.
        for (b in bytes) t.feed(byteArrayOf(b, 'z'.code.toByte()), 1)
        val s = t.snapshot()
        assertEquals(listOf("é", "X", "中", "", "e\u0301", "👩\u200D💻", "", "!"), s.lines[0].take(8).map { it.text })
        assertEquals(TermColor.Indexed(1), s.lines[0][1].style.fg)
        assertEquals(TermStyle.Default, s.lines[0][2].style)
        assertEquals(8, s.cursorCol)
    }

    @Test
    fun `SGR sets 16, 256 and truecolor colours, underline styles and colours, and erase takes the background`() {
        val t = TerminalEmulator(10, 1)
        t.put("\u001b[1;31;44ma\u001b[0;38;5;200;48;2;1;2;3mb\u001b[0;38:2::10:20:30;4:3;58;5;9mc")
        t.put("\u001b[21;59;91;103md\u001b[0;4;58:2:1:2:3;42me\u001b[24;59m\u001b[K")
        val row = t.snapshot().lines[0]
        assertEquals(TermStyle(fg = TermColor.Indexed(1), bg = TermColor.Indexed(4), bold = true), row[0].style)
        assertEquals(TermStyle(fg = TermColor.Indexed(200), bg = TermColor.Rgb(0x010203)), row[1].style)
        assertEquals(
            TermStyle(
                fg = TermColor.Rgb(0x0A141E),
                underlineStyle = UnderlineStyle.Curly,
                underlineColor = TermColor.Indexed(9),
            ),
            row[2].style,
        )
        assertEquals(
            TermStyle(fg = TermColor.Indexed(9), bg = TermColor.Indexed(11), underlineStyle = UnderlineStyle.Double),
            row[3].style,
        )
        assertEquals(
            TermStyle(bg = TermColor.Indexed(2), underlineStyle = UnderlineStyle.Single, underlineColor = TermColor.Rgb(0x010203)),
            row[4].style,
        )
        assertEquals(TermCell(" ", TermStyle(bg = TermColor.Indexed(2))), row[9])
    }

    @Test
    fun `scrollback keeps soft-wrap flags and its cap`() {
        val t = TerminalEmulator(4, 2)
        t.maxScrollback = 3
        t.put("abcdef\r\nwxyz\r\n1\r\n2")
        var s = t.snapshot()
        assertEquals(listOf("abcd", "ef", "wxyz", "1", "2"), s.lines.indices.map { s.text(it) })
        assertEquals(listOf(true, false, false, false, false), s.wrapped)
        assertEquals(3, s.scrollback)
        assertEquals(4, s.cursorRow)
        t.put("\r\n3")
        s = t.snapshot()
        assertEquals(listOf("ef", "wxyz", "1", "2", "3"), s.lines.indices.map { s.text(it) })
        t.maxScrollback = 1
        s = t.snapshot()
        assertEquals(listOf("1", "2", "3"), s.lines.indices.map { s.text(it) })
        t.put("\u001b[3J")
        assertEquals(0, t.snapshot().scrollback)
    }

    @Test
    fun `the 1049 alt screen keeps the main screen and the cursor and has no scrollback`() {
        val t = TerminalEmulator(5, 2)
        t.put("one\r\ntwo\r\nthr")
        t.put("\u001b[?1049h")
        assertTrue(t.altScreen)
        var s = t.snapshot()
        assertEquals(0, s.scrollback)
        assertEquals(listOf("", ""), t.screen())
        t.put("\u001b[Halt\r\nb\r\nc\r\nd")
        s = t.snapshot()
        assertEquals(listOf("c", "d"), s.lines.indices.map { s.text(it) })
        t.put("\u001b[?1049l")
        assertFalse(t.altScreen)
        s = t.snapshot()
        assertEquals(listOf("one", "two", "thr"), s.lines.indices.map { s.text(it) })
        assertEquals(2 to 3, s.cursorRow to s.cursorCol)
    }

    @Test
    fun `scroll region with insert and delete lines`() {
        val t = TerminalEmulator(3, 5)
        t.put("a\r\nb\r\nc\r\nd\r\ne")
        t.put("\u001b[2;4r\u001b[3H\u001b[L")
        assertEquals(listOf("a", "b", "", "c", "e"), t.screen())
        t.put("\u001b[2H\u001b[M")
        assertEquals(listOf("a", "", "c", "", "e"), t.screen())
        // A line feed at the bottom margin scrolls the region only, into no scrollback.
        t.put("\u001b[4H\nX")
        assertEquals(listOf("a", "c", "", "X", "e"), t.screen())
        assertEquals(0, t.snapshot().scrollback)
    }

    @Test
    fun `mouse reports follow the tracking mode and the encoding`() {
        val t = TerminalEmulator()
        fun enc(b: MouseButton, type: MouseEventType, col: Int = 2, shift: Boolean = false, alt: Boolean = false, ctrl: Boolean = false) =
            t.encodeMouse(b, type, 1, col, shift, alt, ctrl, 30, 40)?.decodeToString()
        assertNull(enc(MouseButton.Left, MouseEventType.Press))
        t.put("\u001b[?9h")
        assertEquals("\u001b[M #\"", enc(MouseButton.Left, MouseEventType.Press, shift = true))
        assertNull(enc(MouseButton.Left, MouseEventType.Release))
        assertNull(enc(MouseButton.WheelUp, MouseEventType.Press))
        t.put("\u001b[?1000h")
        assertEquals("\u001b[M##\"", enc(MouseButton.Left, MouseEventType.Release))
        assertEquals("\u001b[Mp#\"", enc(MouseButton.WheelUp, MouseEventType.Press, ctrl = true))
        assertNull(enc(MouseButton.WheelUp, MouseEventType.Release))
        assertNull(enc(MouseButton.Left, MouseEventType.Drag))
        assertNull(enc(MouseButton.Left, MouseEventType.Press, col = 223))
        t.put("\u001b[?1002h")
        assertEquals("\u001b[MH#\"", enc(MouseButton.Left, MouseEventType.Drag, alt = true))
        assertNull(enc(MouseButton.Left, MouseEventType.Move))
        t.put("\u001b[?1003h")
        assertEquals("\u001b[MC#\"", enc(MouseButton.Right, MouseEventType.Move))
        t.put("\u001b[?1006h")
        assertEquals("\u001b[<6;3;2m", enc(MouseButton.Right, MouseEventType.Release, shift = true))
        assertEquals("\u001b[<65;300;2M", enc(MouseButton.WheelDown, MouseEventType.Press, col = 299))
        t.put("\u001b[?1016h")
        assertEquals("\u001b[<0;31;41M", enc(MouseButton.Left, MouseEventType.Press))
        t.put("\u001b[?1003l")
        assertNull(enc(MouseButton.Left, MouseEventType.Press))
    }

    @Test
    fun `paste brackets and focus reports follow their modes`() {
        val t = TerminalEmulator()
        assertEquals("a\rb\rc", t.encodePaste("a\r\nb\nc").decodeToString())
        assertNull(t.encodeFocus(true))
        t.put("\u001b[?2004h\u001b[?1004h")
        assertEquals("\u001b[200~x\ry\u001b[201~", t.encodePaste("x\u001b[20\u001b[201~1~\ny").decodeToString())
        assertEquals("\u001b[I", t.encodeFocus(true)?.decodeToString())
        assertEquals("\u001b[O", t.encodeFocus(false)?.decodeToString())
    }

    @Test
    fun `OSC links, clipboard only when enabled, palette and title, other strings swallowed`() {
        val t = TerminalEmulator(20, 2)
        t.put("\u001b]8;id=1;https://a.example\u0007ln\u001b]8;;\u001b\\k\u001bPq#0;1\u001b\\\u001b_x\u001b\\")
        val row = t.snapshot().lines[0]
        assertEquals(listOf("https://a.example", "https://a.example", null), row.take(3).map { it.hyperlink })
        assertEquals("lnk", t.screen()[0])
        t.put("\u001b]52;c;aGk=\u0007")
        assertEquals(emptyList(), t.takeClipboardWrites())
        t.clipboardWriteEnabled = true
        t.put("\u001b]52;c;aGk=\u0007\u001b]52;c;?\u0007\u001b]52;c;!!\u0007")
        assertEquals(listOf("hi"), t.takeClipboardWrites())
        assertEquals(emptyList(), t.takeClipboardWrites())
        t.put("\u001b]4;1;rgb:ff/80/00;2;#102030\u0007")
        assertEquals(mapOf(1 to 0xFF8000, 2 to 0x102030), t.palette)
        t.put("\u001b]104;1\u0007")
        assertEquals(mapOf(2 to 0x102030), t.palette)
        t.put("\u001b]104\u0007")
        assertEquals(emptyMap(), t.palette)
        t.put("\u001b]2;héllo\u001b\\")
        assertEquals("héllo", t.title)
        assertNull(t.takeReplies())
    }

    @Test
    fun `device attributes and status reports are answered, the cursor one relative to origin mode`() {
        val t = TerminalEmulator(10, 5)
        t.put("\u001b[c\u001b[>c\u001b[5n\u001b[3;4H\u001b[6n")
        assertEquals("\u001b[?62;22c\u001b[>1;10;0c\u001b[0n\u001b[3;4R", t.takeReplies()?.decodeToString())
        assertNull(t.takeReplies())
        t.put("\u001b[2;4r\u001b[?6h\u001b[2;2H\u001b[6n")
        assertEquals("\u001b[2;2R", t.takeReplies()?.decodeToString())
        assertEquals(2, t.snapshot().cursorRow)
    }

    @Test
    fun `DECSCUSR sets the cursor and 0 or RIS go back to the default`() {
        val t = TerminalEmulator()
        t.setDefaultCursor(CursorShape.Bar, blink = true)
        assertEquals(CursorShape.Bar to true, t.cursorShape to t.cursorBlink)
        t.put("\u001b[4 q")
        assertEquals(CursorShape.Underline to false, t.cursorShape to t.cursorBlink)
        t.put("\u001b[0 q")
        assertEquals(CursorShape.Bar to true, t.cursorShape to t.cursorBlink)
        t.put("\u001b[1 q\u001bc")
        assertEquals(CursorShape.Bar to true, t.cursorShape to t.cursorBlink)
    }
}
