/*
 * Emulates a VT/xterm screen as a byte-driven state machine: feed passes each byte to consume,
 * which routes it by parser state to printing, C0 controls or the ESC, CSI and OSC dispatchers.
 * These change rows of the active grid, the cursor and the public mode flags. The main and
 * alternate grids of reusable Row objects share one cursor, margin and style state, and rows
 * scrolled off the main screen become frozen lists in the scrollback. snapshot pairs those lists
 * with the current rows, while replies and OSC 52 texts queue until takeReplies and
 * takeClipboardWrites drain them.
 */
package app.garrinor.shared.terminal

import java.io.ByteArrayOutputStream
import java.util.Base64

/** Scrollback and grid as of one moment. */
class TerminalSnapshot(
    /** Scrollback lines first, then the grid's rows (on the alt screen: the alt grid only). */
    val lines: List<List<TermCell>>,
    /** Same size as [lines]; true when `lines[i]` soft-wrapped onto `lines[i + 1]`. */
    val wrapped: List<Boolean>,
    /** How many of [lines] are scrollback (0 on the alt screen). */
    val scrollback: Int,
    /** The cursor's line, an index into [lines]. */
    val cursorRow: Int,
    val cursorCol: Int,
)

/**
 * A VT/xterm terminal: [feed] it what the remote program prints, draw [snapshot], honour the
 * modes the program set and write [takeReplies] back to it. Not thread-safe: callers keep all
 * calls on one thread or under one lock.
 */
class TerminalEmulator(cols: Int = 80, rows: Int = 24) {
    /**
     * Sizes never drop below 1, so the cols - 1 and rows - 1 arithmetic used throughout stays
     * inside the arrays.
     */
    var cols: Int = cols.coerceAtLeast(1)
        private set
    var rows: Int = rows.coerceAtLeast(1)
        private set

    /** How many lines scrolled off the main screen are kept; lowering it drops the oldest at once. */
    var maxScrollback: Int = 10_000
        set(value) {
            // A negative limit becomes 0, which also makes pushScrollback store nothing.
            field = value.coerceAtLeast(0)
            trimScrollback()
        }

    /** Whether OSC 52 may queue clipboard writes for [takeClipboardWrites]. */
    var clipboardWriteEnabled: Boolean = false

    var altScreen: Boolean = false
        private set
    var applicationCursorKeys: Boolean = false
        private set
    var applicationKeypad: Boolean = false
        private set
    var mouseTracking: MouseTracking = MouseTracking.Off
        private set
    var bracketedPaste: Boolean = false
        private set
    var focusReporting: Boolean = false
        private set
    var cursorVisible: Boolean = true
        private set
    var cursorShape: CursorShape = CursorShape.Block
        private set
    var cursorBlink: Boolean = false
        private set

    /** The window title from OSC 0 or 2, null until one is set. */
    var title: String? = null
        private set

    /** OSC 4 overrides of the 256-colour palette: index to 0xRRGGBB. */
    var palette: Map<Int, Int> = emptyMap()
        private set

    /** One grid row; [frozen] is its immutable copy for snapshots, dropped when the row changes. */
    private class Row(cols: Int, fill: TermCell) {
        var cells: Array<TermCell> = Array(cols) { fill }
        var wrapped = false
        private var frozen: List<TermCell>? = null

        /**
         * Every write into cells must be followed by changed, reset or resize; otherwise frozen
         * keeps handing the old contents to snapshots and the scrollback.
         */
        fun changed() {
            frozen = null
        }

        /**
         * The copy is made lazily, once per change, and is then shared by every snapshot and by
         * the scrollback until the row is written again.
         */
        fun frozen(): List<TermCell> = frozen ?: cells.toList().also { frozen = it }

        fun reset(fill: TermCell) {
            cells.fill(fill)
            wrapped = false
            frozen = null
        }

        fun resize(newCols: Int) {
            val old = cells
            if (newCols == old.size) return
            // Kept cells keep their columns, and new columns on the right are blank. Example: a
            // wide character in columns 9 and 10 (column 10 holding the empty right half) with
            // newCols 10 keeps only column 9, which the next lines blank.
            cells = Array(newCols) { if (it < old.size) old[it] else TermCell.Blank }
            // A wide character cut in half at the new edge.
            if (newCols < old.size && old[newCols].text.isEmpty()) cells[newCols - 1] = TermCell.Blank
            frozen = null
        }
    }

    /** What DECSC keeps. */
    private data class SavedCursor(
        val row: Int,
        val col: Int,
        val pendingWrap: Boolean,
        val style: TermStyle,
        val originMode: Boolean,
        val g0Graphics: Boolean,
        val g1Graphics: Boolean,
        val shiftOut: Boolean,
    )

    /**
     * grid always points at mainGrid or altGrid; resize replaces both arrays and re-points it, and
     * scrolling rotates the Row objects inside the array rather than allocating new ones.
     */
    private var mainGrid = newGrid(this.cols, this.rows)
    private var altGrid = newGrid(this.cols, this.rows)
    private var grid = mainGrid

    // Parallel queues: each scrollback line stored once, immutable, and shared by all snapshots.
    private val scrollbackLines = ArrayDeque<List<TermCell>>()
    /**
     * Kept the same length as scrollbackLines: every push and trim touches both queues.
     */
    private val scrollbackWrapped = ArrayDeque<Boolean>()

    /**
     * 0-based position in the active grid; col stays at most cols - 1, and the column past the end
     * is expressed by pendingWrap instead.
     */
    private var row = 0
    private var col = 0

    // Set after printing in the last column: the next printable character wraps first.
    private var pendingWrap = false
    /**
     * Inclusive scroll region: index scrolls only with the cursor on marginBottom. DECSTBM, resize
     * and the resets set these values.
     */
    private var marginTop = 0
    private var marginBottom = this.rows - 1
    /**
     * One flag per column, with stops by default at 0, 8, 16 and so on.
     */
    private var tabStops = defaultTabStops(this.cols)
    private var originMode = false
    private var autowrap = true
    private var insertMode = false
    private var sgrMouse = false
    private var sgrPixelsMouse = false
    private var g0Graphics = false
    private var g1Graphics = false
    private var shiftOut = false
    /**
     * Slot 0 holds the main screen's save and slot 1 the alternate screen's, picked by altScreen
     * when saving and restoring.
     */
    private val savedCursors = arrayOfNulls<SavedCursor>(2)
    private var defaultCursorShape = CursorShape.Block
    private var defaultCursorBlink = false

    // True once the program picked a cursor style: a new default then waits for DECSCUSR 0 or RIS.
    private var programCursorStyle = false

    // Printed ASCII cells in the current style and link, so plain text allocates nothing.
    private var asciiCells = arrayOfNulls<TermCell>(128)
    /**
     * The cell that erasing, scrolling and inserting fill with, kept in step with the background
     * of style by its setter.
     */
    private var eraseCell = TermCell.Blank

    private var style = TermStyle.Default
        set(value) {
            if (value == field) return
            // Example: after SGR 44 the background is Indexed(4), so erased cells become a space
            // carrying that background; SGR 49 brings back TermCell.Blank.
            if (value.bg != field.bg) {
                eraseCell = if (value.bg == TermColor.Default) TermCell.Blank else TermCell(" ", TermStyle(bg = value.bg))
            }
            field = value
            // Cached ASCII cells carry the old style, so the cache is emptied; the early return
            // above keeps repeated identical SGRs from emptying it.
            asciiCells.fill(null)
        }

    private var hyperlink: String? = null
        set(value) {
            if (value == field) return
            field = value
            asciiCells.fill(null)
        }

    // The last printed character, for REP; -1 when none.
    private var lastPrinted = -1

    // A ZWJ was just joined: the next character belongs to the same cell.
    private var zwjPending = false

    private val replies = ByteArrayOutputStream()
    private val clipboardWrites = mutableListOf<String>()

    // Parser state.
    private var state = GROUND
    /**
     * UTF-8 decoder state: utf8Need counts the continuation bytes still due, utf8Cp accumulates
     * their bits and utf8Min is the smallest code point the lead byte may encode, which catches
     * overlong forms.
     */
    private var utf8Need = 0
    private var utf8Cp = 0
    private var utf8Min = 0
    private var escIntermediate = 0
    /**
     * Parameters of the current CSI, with -1 for one left out; paramSub marks values introduced by
     * a colon. Only the first MAX_PARAMS are kept.
     */
    private val params = IntArray(MAX_PARAMS)
    private val paramSub = BooleanArray(MAX_PARAMS)
    private var paramCount = 0
    private var param = -1
    private var paramIsSub = false
    private var paramSeen = false
    private var csiPrivate = 0
    private var csiIntermediate = 0
    /**
     * Grows by doubling up to MAX_OSC; oscOverflow means the current string hit that cap.
     */
    private var oscBuffer = ByteArray(256)
    private var oscLength = 0
    private var oscOverflow = false

    /** Interprets [length] bytes of [bytes]; partial UTF-8 and escape sequences carry over to the next call. */
    fun feed(bytes: ByteArray, length: Int = bytes.size) {
        // A negative length reads nothing, and a length beyond the array reads the whole array.
        val end = length.coerceIn(0, bytes.size)
        // Bytes are masked to 0..255 so the parser's ranges compare unsigned values.
        for (i in 0 until end) consume(bytes[i].toInt() and 0xFF)
    }

    /** Resizes without reflow; lines pushed off the top of the main screen go to the scrollback. */
    fun resize(cols: Int, rows: Int) {
        val newCols = cols.coerceAtLeast(1)
        val newRows = rows.coerceAtLeast(1)
        // An unchanged size returns early, leaving margins, tab stops and pendingWrap as they are.
        if (newCols == this.cols && newRows == this.rows) return
        // Each screen drops as many top lines as keep its cursor on it, the rest from the bottom.
        val mainCursor = if (altScreen) (savedCursors[0]?.row ?: row) else row
        // For the screen not shown, its saved cursor stands in for the live one; an alternate
        // screen without a save keeps its top lines.
        val altCursor = if (altScreen) row else (savedCursors[1]?.row ?: 0)
        // Example: shrinking from 24 to 10 rows with the cursor on row 20 gives a shift of 11.
        // Rows 0..10 go to the scrollback, rows 11..20 become the new grid, the cursor lands on
        // row 9, and rows 21..23 are dropped.
        val mainShift = (mainCursor - (newRows - 1)).coerceAtLeast(0)
        val altShift = (altCursor - (newRows - 1)).coerceAtLeast(0)
        mainGrid = resizeGrid(mainGrid, newCols, newRows, mainShift, toScrollback = true)
        // The alternate screen's cut lines are discarded rather than kept.
        altGrid = resizeGrid(altGrid, newCols, newRows, altShift, toScrollback = false)
        grid = if (altScreen) altGrid else mainGrid
        this.cols = newCols
        this.rows = newRows
        // The live cursor moves up with the rows of the screen shown.
        row = (row - (if (altScreen) altShift else mainShift)).coerceIn(0, newRows - 1)
        col = col.coerceIn(0, newCols - 1)
        pendingWrap = false
        // Saved cursors move with their own screen's shift and lose any pending wrap, as the live
        // cursor does.
        for (i in savedCursors.indices) {
            val saved = savedCursors[i] ?: continue
            val shift = if (i == 0) mainShift else altShift
            savedCursors[i] = saved.copy(
                row = (saved.row - shift).coerceIn(0, newRows - 1),
                col = saved.col.coerceIn(0, newCols - 1),
                pendingWrap = false,
            )
        }
        // The scroll region and tab stops go back to their defaults for the new size, so custom
        // tab stops are lost.
        marginTop = 0
        marginBottom = newRows - 1
        tabStops = defaultTabStops(newCols)
    }

    /** The cursor DECSCUSR 0 and RIS go back to; taken at once unless the program chose its own. */
    fun setDefaultCursor(shape: CursorShape, blink: Boolean) {
        defaultCursorShape = shape
        defaultCursorBlink = blink
        if (!programCursorStyle) {
            cursorShape = shape
            cursorBlink = blink
        }
    }

    fun snapshot(): TerminalSnapshot {
        // On the alternate screen the scrollback is left out, so indices in the snapshot start at
        // the alternate grid's first row.
        val back = if (altScreen) 0 else scrollbackLines.size
        val lines = ArrayList<List<TermCell>>(back + rows)
        val wrapped = ArrayList<Boolean>(back + rows)
        if (back > 0) {
            // Scrollback entries are the immutable lists pushScrollback stored, so they are added
            // by reference.
            lines.addAll(scrollbackLines)
            wrapped.addAll(scrollbackWrapped)
        }
        for (r in grid) {
            lines.add(r.frozen())
            wrapped.add(r.wrapped)
        }
        // Example: with 100 scrollback lines and the cursor on grid row 5, cursorRow is 105; on
        // the alternate screen it is 5.
        return TerminalSnapshot(lines, wrapped, back, back + row, col)
    }

    /** Bytes to write back to the remote program (device attributes, status reports), null when none. */
    fun takeReplies(): ByteArray? {
        if (replies.size() == 0) return null
        // Returns the bytes and empties the buffer, so each reply is handed out once.
        return replies.toByteArray().also { replies.reset() }
    }

    /** Texts the program put on the clipboard with OSC 52 while [clipboardWriteEnabled]. */
    fun takeClipboardWrites(): List<String> {
        if (clipboardWrites.isEmpty()) return emptyList()
        // Hands out a copy and clears the queue, so each text is taken once.
        return clipboardWrites.toList().also { clipboardWrites.clear() }
    }

    /**
     * The report of a mouse event at [row], [col] (0-based on the visible grid) or [xPx], [yPx]
     * pixels, null when the current tracking mode does not ask for it.
     */
    fun encodeMouse(
        button: MouseButton,
        type: MouseEventType,
        row: Int,
        col: Int,
        shift: Boolean,
        alt: Boolean,
        ctrl: Boolean,
        xPx: Int,
        yPx: Int,
    ): ByteArray? {
        val wheel = button == MouseButton.WheelUp || button == MouseButton.WheelDown
        // Which events each mode reports. Wheel turns count only as presses. X10 reports only
        // presses of non-wheel buttons, Normal adds releases, ButtonEvent adds drags and AnyEvent
        // adds moves.
        val wanted = when (mouseTracking) {
            MouseTracking.Off -> false
            MouseTracking.X10 -> type == MouseEventType.Press && !wheel
            MouseTracking.Normal -> type == MouseEventType.Press || (type == MouseEventType.Release && !wheel)
            MouseTracking.ButtonEvent -> type == MouseEventType.Press ||
                (!wheel && (type == MouseEventType.Release || type == MouseEventType.Drag))
            MouseTracking.AnyEvent -> type == MouseEventType.Press || type == MouseEventType.Move ||
                (!wheel && (type == MouseEventType.Release || type == MouseEventType.Drag))
        }
        if (!wanted) return null
        val buttonCode = when (button) {
            MouseButton.Left -> 0
            MouseButton.Middle -> 1
            MouseButton.Right -> 2
            MouseButton.WheelUp -> 64
            MouseButton.WheelDown -> 65
        }
        // A drag adds 32 to the button code, and a move reports 35 whatever the button.
        val base = when (type) {
            MouseEventType.Move -> 35
            MouseEventType.Drag -> buttonCode + 32
            else -> buttonCode
        }
        // Modifier bits are added in every mode except X10: shift 4, alt 8, ctrl 16.
        val mods = if (mouseTracking == MouseTracking.X10) 0 else {
            (if (shift) 4 else 0) + (if (alt) 8 else 0) + (if (ctrl) 16 else 0)
        }
        val release = type == MouseEventType.Release
        // SGR reports keep the button in releases and end in 'm' for a release, and SGR-pixels
        // sends pixel positions instead of cells. Example: a left press with ctrl at row 4, col 9
        // gives ESC[<16;10;5M.
        if (sgrMouse || sgrPixelsMouse) {
            val x = if (sgrPixelsMouse) xPx.coerceAtLeast(0) + 1 else col.coerceAtLeast(0) + 1
            val y = if (sgrPixelsMouse) yPx.coerceAtLeast(0) + 1 else row.coerceAtLeast(0) + 1
            return "\u001b[<${base + mods};$x;$y${if (release) 'm' else 'M'}".toByteArray(Charsets.US_ASCII)
        }
        // Coordinates are 1-based, and negative inputs count as 0.
        val x = col.coerceAtLeast(0) + 1
        val y = row.coerceAtLeast(0) + 1
        // One byte per coordinate: 32 + 223 is the last that fits.
        if (x > 223 || y > 223) return null
        // The legacy encoding reports every release as code 3, without its button, and offsets
        // each value by 32. Example: a left press at row 0, col 0 gives ESC[M followed by the
        // bytes 32, 33, 33.
        val code = (if (release) 3 else base) + mods
        return byteArrayOf(0x1b, '['.code.toByte(), 'M'.code.toByte(), (32 + code).toByte(), (32 + x).toByte(), (32 + y).toByte())
    }

    /** [text] as typed: line ends become CR; bracketed under ?2004, without any end marker inside. */
    fun encodePaste(text: String): ByteArray {
        // CRLF is turned into one CR first so it does not become two. Example: a\r\nb\nc becomes
        // a\rb\rc.
        var body = text.replace("\r\n", "\r").replace('\n', '\r')
        if (!bracketedPaste) return body.toByteArray(Charsets.UTF_8)
        // Removing one marker can join the pieces of another.
        while (body.contains(PASTE_END)) body = body.replace(PASTE_END, "")
        // By here the body holds no end marker. Example: ESC[20 ESC[201~ 1~ loses its inner
        // marker, which leaves ESC[201~ built from the pieces, so the loop removes that one too.
        return (PASTE_START + body + PASTE_END).toByteArray(Charsets.UTF_8)
    }

    fun encodeFocus(focused: Boolean): ByteArray? {
        if (!focusReporting) return null
        return (if (focused) "\u001b[I" else "\u001b[O").toByteArray(Charsets.US_ASCII)
    }

    // ---- Parser ----

    private fun consume(b: Int) {
        // Each state handles one byte at a time, so a sequence split across feed calls resumes
        // where it stopped.
        when (state) {
            GROUND -> ground(b)
            ESCAPE -> escape(b)
            ESCAPE_INTERMEDIATE -> escapeIntermediate(b)
            CSI_PARAM -> csiParam(b)
            CSI_INTERMEDIATE -> csiIntermediateByte(b)
            // Once a CSI is malformed, its bytes are skipped up to the final byte, but control
            // characters inside it still take effect.
            CSI_IGNORE -> if (b < 0x20) execute(b) else if (b in 0x40..0x7E) state = GROUND
            OSC_STRING -> oscByte(b)
            // DCS, SOS, PM and APC strings are swallowed. ESC ends them (the backslash of ST then
            // passes as a no-op escape), CAN or SUB abort them, and BEL does not end them.
            STRING_IGNORE -> when (b) {
                0x1B -> execute(b)
                0x18, 0x1A -> state = GROUND
            }
        }
    }

    private fun ground(b: Int) {
        // A continuation byte extends the pending code point; any other byte means the sequence
        // was cut short.
        if (utf8Need > 0) {
            if (b and 0xC0 == 0x80) {
                utf8Cp = (utf8Cp shl 6) or (b and 0x3F)
                if (--utf8Need == 0) {
                    val cp = utf8Cp
                    // Overlong forms, UTF-16 surrogates and values past U+10FFFF print U+FFFD.
                    // Example: ED A0 80 decodes to 0xD800, and E0 80 80 decodes to 0, below
                    // utf8Min 0x800.
                    printCodePoint(if (cp < utf8Min || cp in 0xD800..0xDFFF || cp > 0x10FFFF) 0xFFFD else cp)
                }
                return
            }
            // A sequence cut short: mark it and take this byte afresh.
            utf8Need = 0
            printCodePoint(0xFFFD)
        }
        when {
            b in 0x20..0x7E -> printAscii(b)
            b < 0x20 -> execute(b)
            b == 0x7F -> {}
            // Lead bytes C0, C1 and F5..FF, and stray continuation bytes, fall to the else branch
            // and print U+FFFD.
            b in 0xC2..0xDF -> startUtf8(1, b and 0x1F, 0x80)
            b in 0xE0..0xEF -> startUtf8(2, b and 0x0F, 0x800)
            b in 0xF0..0xF4 -> startUtf8(3, b and 0x07, 0x10000)
            else -> printCodePoint(0xFFFD)
        }
    }

    private fun startUtf8(need: Int, bits: Int, min: Int) {
        utf8Need = need
        utf8Cp = bits
        utf8Min = min
    }

    private fun execute(b: Int) {
        // Any control character ends a ZWJ join, so the next printed character gets its own cell.
        zwjPending = false
        when (b) {
            0x08 -> {
                if (col > 0) col--
                pendingWrap = false
            }
            0x09 -> tabForward(1)
            // LF, VT and FF only move down, scrolling at the bottom margin; the column stays, so a
            // CR is needed to reach column 0.
            0x0A, 0x0B, 0x0C -> {
                index()
                pendingWrap = false
            }
            0x0D -> {
                col = 0
                pendingWrap = false
            }
            0x0E -> shiftOut = true
            0x0F -> shiftOut = false
            // CAN and SUB abort whatever sequence was in progress.
            0x18, 0x1A -> state = GROUND
            // Every parser state passes ESC here, so an ESC inside another sequence abandons it
            // and starts a fresh escape.
            0x1B -> {
                state = ESCAPE
                escIntermediate = 0
            }
        }
    }

    private fun escape(b: Int) {
        when {
            b < 0x20 -> execute(b)
            // Bytes 0x20..0x2F are intermediates, and only the first is recorded.
            b < 0x30 -> {
                escIntermediate = b
                state = ESCAPE_INTERMEDIATE
            }
            // A CSI starts with all parameter state cleared.
            b == '['.code -> {
                paramCount = 0
                param = -1
                paramIsSub = false
                paramSeen = false
                csiPrivate = 0
                csiIntermediate = 0
                state = CSI_PARAM
            }
            b == ']'.code -> {
                // Don't keep a big buffer around after one long string.
                if (oscBuffer.size > 65536) oscBuffer = ByteArray(256)
                oscLength = 0
                oscOverflow = false
                state = OSC_STRING
            }
            b == 'P'.code || b == 'X'.code || b == '^'.code || b == '_'.code -> state = STRING_IGNORE
            // Any other final byte runs an escape sequence; 0x7F matches no branch and leaves the
            // escape open.
            b < 0x7F -> {
                state = GROUND
                escDispatch(b)
            }
        }
    }

    private fun escapeIntermediate(b: Int) {
        when {
            b < 0x20 -> execute(b)
            b < 0x30 -> {} // only the first intermediate matters for the sequences handled
            b < 0x7F -> {
                state = GROUND
                escDispatch(b)
            }
        }
    }

    private fun csiParam(b: Int) {
        when {
            b in '0'.code..'9'.code -> {
                // A left-out value (-1) counts as 0 before a digit is appended, and values stop at
                // MAX_PARAM_VALUE, so long digit runs cannot overflow.
                param = (param.coerceAtLeast(0) * 10 + (b - '0'.code)).coerceAtMost(MAX_PARAM_VALUE)
                paramSeen = true
            }
            // Both separators end the current value, and a colon marks the value after it as a
            // sub-parameter. Example: ESC[4:3m yields the params 4 and 3, with paramSub false and
            // true.
            b == ';'.code || b == ':'.code -> {
                pushParam()
                paramIsSub = b == ':'.code
                paramSeen = true
            }
            // A private marker (<, =, >, ?) counts only before any parameter and only once; one
            // anywhere else makes the sequence ignored.
            b in 0x3C..0x3F -> if (!paramSeen && csiPrivate == 0) csiPrivate = b else state = CSI_IGNORE
            b in 0x20..0x2F -> {
                finishParams()
                csiIntermediate = b
                state = CSI_INTERMEDIATE
            }
            b in 0x40..0x7E -> {
                finishParams()
                state = GROUND
                csiDispatch(b)
            }
            b < 0x20 -> execute(b)
        }
    }

    private fun csiIntermediateByte(b: Int) {
        when {
            b < 0x20 -> execute(b)
            b < 0x30 -> csiIntermediate = -1 // two intermediates: nothing handled here
            // A parameter byte after an intermediate makes the sequence malformed.
            b < 0x40 -> state = CSI_IGNORE
            b < 0x7F -> {
                state = GROUND
                csiDispatch(b)
            }
        }
    }

    private fun pushParam() {
        // Parameters past MAX_PARAMS are dropped, but param is still cleared for the next one.
        if (paramCount < MAX_PARAMS) {
            params[paramCount] = param
            paramSub[paramCount] = paramIsSub
            paramCount++
        }
        param = -1
    }

    private fun finishParams() {
        // Example: ESC[m pushes nothing and leaves paramCount 0, while ESC[;m pushes -1 twice.
        if (paramSeen) pushParam()
        paramSeen = false
    }

    private fun oscByte(b: Int) {
        when (b) {
            // BEL or ESC ends the string and dispatches it.
            0x07 -> {
                state = GROUND
                oscDispatch()
            }
            0x1B -> {
                // ESC ends the string; the `\` of ST then passes as a no-op escape.
                execute(b)
                oscDispatch()
            }
            // CAN and SUB drop the string without dispatching it; other control bytes are left out
            // of it.
            0x18, 0x1A -> state = GROUND
            else -> if (b >= 0x20) appendOsc(b)
        }
    }

    private fun appendOsc(b: Int) {
        // Example: a full 256-byte buffer grows to 512, then 1024 and onward up to MAX_OSC; bytes
        // past the cap set oscOverflow, and oscDispatch then drops the whole string.
        if (oscLength == oscBuffer.size) {
            if (oscLength >= MAX_OSC) {
                oscOverflow = true
                return
            }
            oscBuffer = oscBuffer.copyOf(minOf(oscLength * 2, MAX_OSC))
        }
        oscBuffer[oscLength++] = b.toByte()
    }

    // ---- Printing ----

    private fun printAscii(b: Int) {
        // With DEC graphics designated for the set in use (G1 while shifted out, G0 otherwise),
        // bytes 0x5F..0x7E map into DEC_GRAPHICS at b - 0x5F.
        if (b >= 0x5F && (if (shiftOut) g1Graphics else g0Graphics)) {
            printCell(TermCell(DEC_GRAPHICS[b - 0x5F], style, hyperlink), 1)
        } else {
            // Other ASCII reuses the cached cell for the current style and link, creating it on
            // first use.
            printCell(asciiCells[b] ?: TermCell(ASCII[b], style, hyperlink).also { asciiCells[b] = it }, 1)
        }
        lastPrinted = b
    }

    private fun printCodePoint(cp: Int) {
        // C1 control code points are dropped rather than printed.
        if (cp in 0x80..0x9F) return
        val width = VtWidth.of(cp)
        // Zero-width code points, and any code point right after a ZWJ, join the previous
        // grapheme; a joined ZWJ keeps the join open for the next code point.
        if ((width == 0 || zwjPending) && joinPrevious(cp)) {
            zwjPending = cp == 0x200D
            return
        }
        // A zero-width code point with no cell to its left is dropped.
        if (width == 0) return
        printCell(TermCell(codePointString(cp), style, hyperlink), width)
        lastPrinted = cp
    }

    /** Appends [cp] to the grapheme left of the cursor; false when there is none. */
    private fun joinPrevious(cp: Int): Boolean {
        // With pendingWrap the cursor still sits on the last character; otherwise that character
        // is one column to the left.
        var c = if (pendingWrap) col else col - 1
        if (c < 0) return false
        val r = grid[row]
        // On the right half of a wide character, the join moves to its left half, which holds the
        // text.
        if (r.cells[c].text.isEmpty() && c > 0) c--
        val old = r.cells[c]
        r.cells[c] = TermCell(old.text + codePointString(cp), old.style, old.hyperlink)
        r.changed()
        return true
    }

    private fun printCell(cell: TermCell, width: Int) {
        zwjPending = false
        // A deferred wrap happens only now, when something is printed; without autowrap the
        // character overwrites the last column.
        if (pendingWrap) {
            pendingWrap = false
            if (autowrap) wrapLine()
        }
        // A wide character on a one-column screen is stored as narrow.
        val w = if (width > cols) 1 else width
        if (w == 2 && col == cols - 1) {
            // A wide character doesn't fit in the last column: it goes to the next line.
            if (autowrap) wrapLine() else col = cols - 2
        }
        val r = grid[row]
        if (insertMode) insertBlanks(r, col, w)
        // Any wide character this write would split is blanked before the write.
        splitWide(r, col, col + w)
        r.cells[col] = cell
        // The right half of a wide character is a cell with empty text; splitWide, joinPrevious,
        // insertBlanks and Row.resize all recognise wide characters by it.
        if (w == 2) r.cells[col + 1] = TermCell("", cell.style, cell.hyperlink)
        r.changed()
        col += w
        // The cursor stays on the last column, and pendingWrap records that the next character
        // wraps unless autowrap is off.
        if (col >= cols) {
            col = cols - 1
            pendingWrap = autowrap
        }
    }

    private fun wrapLine() {
        // Marks the row as soft-wrapped before moving down, so a snapshot can join it with the
        // next line.
        grid[row].wrapped = true
        index()
        col = 0
    }

    private fun repeatLast(n: Int) {
        val cp = lastPrinted
        if (cp < 0) return
        // At most one screenful is repeated, however large the count. Code points below 0x80 go
        // through printAscii so that DEC graphics apply.
        repeat(minOf(n, cols * rows)) { if (cp < 0x80) printAscii(cp) else printCodePoint(cp) }
    }

    // ---- Cells and lines ----

    /** Blanks the halves of wide characters that writing [from] until [to] would leave alone. */
    private fun splitWide(r: Row, from: Int, to: Int) {
        // Example: with a wide character in columns 4..5, writing columns 5..6 blanks column 4; if
        // column 7 is the right half of a character whose left half at 6 is overwritten, column 7
        // is blanked too.
        val cells = r.cells
        if (from in 1 until cols && cells[from].text.isEmpty()) cells[from - 1] = eraseCell
        if (to in 1 until cols && cells[to].text.isEmpty()) cells[to] = eraseCell
    }

    private fun insertBlanks(r: Row, at: Int, n: Int) {
        val cells = r.cells
        val count = minOf(n, cols - at)
        // Inserting on the right half of a wide character blanks both halves first.
        if (cells[at].text.isEmpty() && at > 0) {
            cells[at - 1] = eraseCell
            cells[at] = eraseCell
        }
        // The wide character pushed into the last column loses its right half.
        val headCut = cols - 1 - count >= at && cells[cols - count].text.isEmpty()
        // Example: with cols 10, at 2 and count 3, cells 2..6 move to 5..9; if column 7 was a
        // right half, its left half moves from 6 into column 9 without it, and headCut blanks that
        // column.
        System.arraycopy(cells, at, cells, at + count, cols - at - count)
        cells.fill(eraseCell, at, at + count)
        if (headCut) cells[cols - 1] = eraseCell
        r.changed()
    }

    private fun deleteChars(r: Row, at: Int, n: Int) {
        val cells = r.cells
        // The count is clamped to the columns from the cursor on, and the gap at the end fills
        // with eraseCell.
        val count = minOf(n, cols - at)
        splitWide(r, at, at + count)
        System.arraycopy(cells, at + count, cells, at, cols - at - count)
        cells.fill(eraseCell, cols - count, cols)
        r.changed()
    }

    private fun eraseCells(r: Row, from: Int, to: Int) {
        if (from >= to) return
        splitWide(r, from, to)
        r.cells.fill(eraseCell, from, to)
        // Only a whole-row erase clears the soft-wrap flag.
        if (from == 0 && to == cols) r.wrapped = false
        r.changed()
    }

    private fun eraseDisplay(mode: Int) {
        // 0 erases from the cursor to the end, 1 from the start through the cursor's cell, 2 the
        // whole grid and 3 only the scrollback; other modes only clear pendingWrap.
        when (mode) {
            0 -> {
                eraseCells(grid[row], col, cols)
                for (i in row + 1 until rows) eraseCells(grid[i], 0, cols)
            }
            1 -> {
                for (i in 0 until row) eraseCells(grid[i], 0, cols)
                eraseCells(grid[row], 0, col + 1)
            }
            2 -> for (r in grid) eraseCells(r, 0, cols)
            3 -> {
                scrollbackLines.clear()
                scrollbackWrapped.clear()
            }
        }
        pendingWrap = false
    }

    private fun eraseLine(mode: Int) {
        // 0 erases from the cursor to the end of the row, 1 from its start through the cursor's
        // cell, 2 the whole row.
        when (mode) {
            0 -> eraseCells(grid[row], col, cols)
            1 -> eraseCells(grid[row], 0, col + 1)
            2 -> eraseCells(grid[row], 0, cols)
        }
        pendingWrap = false
    }

    private fun index() {
        // At the bottom margin the region scrolls, saving the top line to the scrollback only when
        // the region starts at row 0. Elsewhere the cursor moves down, stopping at the last row
        // when it is below the region.
        if (row == marginBottom) scrollUp(marginTop, marginBottom, 1, save = marginTop == 0) else if (row < rows - 1) row++
    }

    private fun reverseIndex() {
        // At the top margin the region scrolls down; elsewhere the cursor moves up, stopping at
        // row 0.
        if (row == marginTop) scrollDown(marginTop, marginBottom, 1) else if (row > 0) row--
        pendingWrap = false
    }

    /** Scrolls rows [top]..[bottom] up [n]; the lines leaving go to the scrollback when [save] on the main screen. */
    private fun scrollUp(top: Int, bottom: Int, n: Int, save: Boolean) {
        // Scrolling more lines than the region holds clears it once. The top Row object is rotated
        // to the bottom, and pushScrollback must run before reset, which blanks the row.
        repeat(minOf(n, bottom - top + 1)) {
            val r = grid[top]
            if (save && !altScreen) pushScrollback(r)
            System.arraycopy(grid, top + 1, grid, top, bottom - top)
            r.reset(eraseCell)
            grid[bottom] = r
        }
    }

    private fun scrollDown(top: Int, bottom: Int, n: Int) {
        repeat(minOf(n, bottom - top + 1)) {
            val r = grid[bottom]
            System.arraycopy(grid, top, grid, top + 1, bottom - top)
            r.reset(eraseCell)
            grid[top] = r
        }
    }

    private fun pushScrollback(r: Row) {
        // With no scrollback allowed nothing is stored; otherwise trimming keeps both queues at
        // most maxScrollback long.
        if (maxScrollback == 0) return
        scrollbackLines.addLast(r.frozen())
        scrollbackWrapped.addLast(r.wrapped)
        trimScrollback()
    }

    private fun trimScrollback() {
        while (scrollbackLines.size > maxScrollback) {
            scrollbackLines.removeFirst()
            scrollbackWrapped.removeFirst()
        }
    }

    private fun resizeGrid(old: Array<Row>, newCols: Int, newRows: Int, shift: Int, toScrollback: Boolean): Array<Row> {
        // Only the main screen's cut lines are saved, oldest first, before the rows are reused.
        if (toScrollback) for (i in 0 until shift) pushScrollback(old[i])
        return Array(newRows) { i ->
            val src = i + shift
            // Rows after the shift are reused and resized in place. When the screen grows, blank
            // rows fill the bottom, and old rows past the new height are dropped.
            if (src < old.size) old[src].also { it.resize(newCols) } else Row(newCols, TermCell.Blank)
        }
    }

    private fun switchScreen(alt: Boolean) {
        // The cursor, margins and style carry over unchanged; the ?1049 handling saves and
        // restores the cursor around this call.
        altScreen = alt
        grid = if (alt) altGrid else mainGrid
        pendingWrap = false
    }

    // ---- Cursor ----

    private fun moveTo(r: Int, c: Int) {
        // In origin mode r counts from the top margin and is held inside the region. Example: with
        // margins 4..9, moveTo(20, 0) puts the cursor on row 9.
        val top = if (originMode) marginTop else 0
        val bottom = if (originMode) marginBottom else rows - 1
        row = (top + r).coerceIn(top, bottom)
        col = c.coerceIn(0, cols - 1)
        pendingWrap = false
    }

    private fun cursorUp(n: Int) {
        // The cursor stops at the top margin when it starts inside or below the region, and at row
        // 0 otherwise. Example: with marginTop 5, row 7 and n 10 give 5, while row 3 gives 0.
        row = (row - n).coerceAtLeast(if (row >= marginTop) marginTop else 0)
        pendingWrap = false
    }

    private fun cursorDown(n: Int) {
        // The same rule downwards: the bottom margin stops a cursor starting at or above it, and
        // the last row stops any other.
        row = (row + n).coerceAtMost(if (row <= marginBottom) marginBottom else rows - 1)
        pendingWrap = false
    }

    private fun cursorForward(n: Int) {
        col = (col + n).coerceAtMost(cols - 1)
        pendingWrap = false
    }

    private fun tabForward(n: Int) {
        repeat(n) {
            var c = col + 1
            // Each step runs to the next stop, or to the last column when no stop is left.
            while (c < cols && !tabStops[c]) c++
            col = c.coerceAtMost(cols - 1)
        }
        pendingWrap = false
    }

    private fun tabBackward(n: Int) {
        repeat(n) {
            var c = col - 1
            // Backward steps stop at a tab stop or at column 0.
            while (c > 0 && !tabStops[c]) c--
            col = c.coerceAtLeast(0)
        }
        pendingWrap = false
    }

    private fun saveCursor() {
        // Each screen has its own slot, so saving on the alternate screen keeps the main screen's
        // save.
        savedCursors[if (altScreen) 1 else 0] =
            SavedCursor(row, col, pendingWrap, style, originMode, g0Graphics, g1Graphics, shiftOut)
    }

    private fun restoreCursor() {
        // Without a save, DECRC goes home with default attributes.
        val s = savedCursors[if (altScreen) 1 else 0]
            ?: SavedCursor(0, 0, false, TermStyle.Default, false, false, false, false)
        row = s.row.coerceIn(0, rows - 1)
        col = s.col.coerceIn(0, cols - 1)
        pendingWrap = s.pendingWrap
        style = s.style
        originMode = s.originMode
        g0Graphics = s.g0Graphics
        g1Graphics = s.g1Graphics
        shiftOut = s.shiftOut
    }

    // ---- Sequences ----

    private fun escDispatch(final: Int) {
        // The intermediate selects the family. None means a plain escape; ( and ) designate G0 and
        // G1, where a final 0 selects DEC graphics and any other final goes back to ASCII; #8
        // fills the screen for alignment. Unknown finals are ignored.
        when (escIntermediate) {
            0 -> when (final.toChar()) {
                '7' -> saveCursor()
                '8' -> restoreCursor()
                'D' -> {
                    index()
                    pendingWrap = false
                }
                'E' -> {
                    index()
                    col = 0
                    pendingWrap = false
                }
                'M' -> reverseIndex()
                'H' -> tabStops[col] = true
                'c' -> fullReset()
                '=' -> applicationKeypad = true
                '>' -> applicationKeypad = false
            }
            '('.code -> g0Graphics = final == '0'.code
            ')'.code -> g1Graphics = final == '0'.code
            '#'.code -> if (final == '8'.code) screenAlignment()
        }
    }

    private fun csiDispatch(final: Int) {
        val f = final.toChar()
        // Sequences are routed by private marker and intermediate, and any combination not listed
        // here is ignored.
        when {
            csiPrivate == 0 && csiIntermediate == 0 -> standardCsi(f)
            // Each parameter of ?h or ?l sets its own mode, so ESC[?1000;1006h enables both.
            csiPrivate == '?'.code && csiIntermediate == 0 && (f == 'h' || f == 'l') ->
                for (i in 0 until paramCount) setPrivateMode(params[i], f == 'h')
            // A secondary device-attributes request is answered with a fixed string queued for
            // takeReplies.
            csiPrivate == '>'.code && csiIntermediate == 0 && f == 'c' && arg(0) == 0 -> reply("\u001b[>1;10;0c")
            csiPrivate == 0 && csiIntermediate == ' '.code && f == 'q' -> setCursorStyle(arg(0))
            csiPrivate == 0 && csiIntermediate == '!'.code && f == 'p' -> softReset()
        }
    }

    private fun standardCsi(f: Char) {
        when (f) {
            '@' -> {
                // count turns a missing or zero parameter into 1, as it does for the motions
                // below.
                insertBlanks(grid[row], col, count(0))
                pendingWrap = false
            }
            'A' -> cursorUp(count(0))
            'B', 'e' -> cursorDown(count(0))
            'C', 'a' -> cursorForward(count(0))
            'D' -> {
                // Left motion stops at column 0 and ignores the margins.
                col = (col - count(0)).coerceAtLeast(0)
                pendingWrap = false
            }
            'E' -> {
                cursorDown(count(0))
                col = 0
            }
            'F' -> {
                cursorUp(count(0))
                col = 0
            }
            'G', '`' -> {
                // Column positioning is absolute and ignores origin mode; a column past the edge
                // lands on the last one.
                col = (count(0) - 1).coerceAtMost(cols - 1)
                pendingWrap = false
            }
            'H', 'f' -> moveTo(count(0) - 1, count(1) - 1)
            'I' -> tabForward(count(0))
            'J' -> eraseDisplay(arg(0))
            'K' -> eraseLine(arg(0))
            'L', 'M' -> if (row in marginTop..marginBottom) {
                // Lines are inserted or deleted only with the cursor inside the region, and
                // deleted lines never reach the scrollback.
                if (f == 'L') scrollDown(row, marginBottom, count(0)) else scrollUp(row, marginBottom, count(0), save = false)
                col = 0
                pendingWrap = false
            }
            'P' -> {
                deleteChars(grid[row], col, count(0))
                pendingWrap = false
            }
            'S' -> scrollUp(marginTop, marginBottom, count(0), save = marginTop == 0)
            // With more parameters, T is xterm's highlight mouse tracking.
            'T' -> if (paramCount <= 1) scrollDown(marginTop, marginBottom, count(0))
            'X' -> eraseCells(grid[row], col, minOf(cols, col + count(0)))
            'Z' -> tabBackward(count(0))
            'b' -> repeatLast(count(0))
            'c' -> if (arg(0) == 0) reply("\u001b[?62;22c")
            'd' -> moveTo(count(0) - 1, col)
            'g' -> when (arg(0)) {
                0 -> tabStops[col] = false
                3 -> tabStops.fill(false)
            }
            'h', 'l' -> for (i in 0 until paramCount) if (params[i] == 4) insertMode = f == 'h'
            'm' -> selectGraphicRendition()
            'n' -> when (arg(0)) {
                5 -> reply("\u001b[0n")
                // Example: row 7, column 0 in origin mode with marginTop 2 replies ESC[6;1R.
                6 -> reply("\u001b[${row - (if (originMode) marginTop else 0) + 1};${col + 1}R")
            }
            'r' -> {
                // Example: ESC[5;10r sets the margins to 4..9, and ESC[r covers the whole screen.
                // If top is not above bottom, the margins and cursor stay unchanged; otherwise the
                // cursor goes home.
                val top = count(0) - 1
                val bottom = (if (arg(1) > 0) arg(1) else rows).coerceAtMost(rows) - 1
                if (top < bottom) {
                    marginTop = top
                    marginBottom = bottom
                    moveTo(0, 0)
                }
            }
            's' -> saveCursor()
            'u' -> restoreCursor()
        }
    }

    private fun setPrivateMode(mode: Int, on: Boolean) {
        // Unknown modes are ignored.
        when (mode) {
            1 -> applicationCursorKeys = on
            6 -> {
                // Toggling origin mode homes the cursor, to the region's top when turned on.
                originMode = on
                moveTo(0, 0)
            }
            7 -> {
                autowrap = on
                if (!on) pendingWrap = false
            }
            // The tracking modes share mouseTracking: turning any one on replaces the others, and
            // turning any one off sets Off.
            9 -> mouseTracking = if (on) MouseTracking.X10 else MouseTracking.Off
            12 -> cursorBlink = on
            25 -> cursorVisible = on
            47 -> switchScreen(on)
            1000 -> mouseTracking = if (on) MouseTracking.Normal else MouseTracking.Off
            1002 -> mouseTracking = if (on) MouseTracking.ButtonEvent else MouseTracking.Off
            1003 -> mouseTracking = if (on) MouseTracking.AnyEvent else MouseTracking.Off
            1004 -> focusReporting = on
            // 1006 and 1016 change only the encoding in encodeMouse, not which events are
            // reported.
            1006 -> sgrMouse = on
            1016 -> sgrPixelsMouse = on
            1047 -> {
                // 1047 clears the alternate grid on the way out.
                if (!on && altScreen) clearGrid(altGrid)
                switchScreen(on)
            }
            1048 -> if (on) saveCursor() else restoreCursor()
            // 1049 saves the main cursor and switches only when not already on the alternate
            // screen, so a repeat does not overwrite the save; the alternate grid is cleared
            // either way. Leaving restores the main screen's saved cursor.
            1049 -> if (on) {
                if (!altScreen) {
                    saveCursor()
                    switchScreen(true)
                }
                clearGrid(altGrid)
            } else {
                switchScreen(false)
                restoreCursor()
            }
            2004 -> bracketedPaste = on
        }
    }

    private fun setCursorStyle(p: Int) {
        // 0 returns to the default. 1..6 pick block, underline or bar, with odd numbers blinking,
        // so 4 is a steady underline and 5 a blinking bar. Other values are ignored.
        when (p) {
            0 -> {
                cursorShape = defaultCursorShape
                cursorBlink = defaultCursorBlink
                programCursorStyle = false
            }
            in 1..6 -> {
                cursorShape = when (p) {
                    1, 2 -> CursorShape.Block
                    3, 4 -> CursorShape.Underline
                    else -> CursorShape.Bar
                }
                cursorBlink = p % 2 == 1
                programCursorStyle = true
            }
        }
    }

    private fun selectGraphicRendition() {
        // ESC[m with no parameters resets the style.
        if (paramCount == 0) {
            style = TermStyle.Default
            return
        }
        var s = style
        var i = 0
        while (i < paramCount) {
            // A left-out parameter counts as 0, so ESC[;1m resets the style and then sets bold.
            val p = params[i].coerceAtLeast(0)
            // Colon sub-parameters belong to this one.
            var next = i + 1
            // next skips this parameter's colon sub-parameters so they are not read as codes of
            // their own.
            while (next < paramCount && paramSub[next]) next++
            when (p) {
                0 -> s = TermStyle.Default
                1 -> s = s.copy(bold = true)
                2 -> s = s.copy(dim = true)
                3 -> s = s.copy(italic = true)
                4 -> {
                    // 4 with a sub-parameter picks the UnderlineStyle entry at that index and
                    // ignores an index out of range; a bare 4 picks index 1.
                    val sub = if (next > i + 1) params[i + 1].coerceAtLeast(0) else 1
                    UnderlineStyle.entries.getOrNull(sub)?.let { s = s.copy(underlineStyle = it) }
                }
                7 -> s = s.copy(inverse = true)
                8 -> s = s.copy(hidden = true)
                9 -> s = s.copy(strike = true)
                21 -> s = s.copy(underlineStyle = UnderlineStyle.Double)
                22 -> s = s.copy(bold = false, dim = false)
                23 -> s = s.copy(italic = false)
                24 -> s = s.copy(underlineStyle = UnderlineStyle.None)
                27 -> s = s.copy(inverse = false)
                28 -> s = s.copy(hidden = false)
                29 -> s = s.copy(strike = false)
                in 30..37 -> s = s.copy(fg = TermColor.Indexed(p - 30))
                39 -> s = s.copy(fg = TermColor.Default)
                in 40..47 -> s = s.copy(bg = TermColor.Indexed(p - 40))
                49 -> s = s.copy(bg = TermColor.Default)
                59 -> s = s.copy(underlineColor = TermColor.Default)
                in 90..97 -> s = s.copy(fg = TermColor.Indexed(p - 90 + 8))
                in 100..107 -> s = s.copy(bg = TermColor.Indexed(p - 100 + 8))
                // The colon form reads the sub-parameters in place, as in 38:5:196 or
                // 38:2::10:20:30; the semicolon form takes the parameters that follow and moves
                // next past them.
                38, 48, 58 -> {
                    val color: TermColor?
                    if (next > i + 1) {
                        color = extendedColor(i + 1, next)
                    } else {
                        // 38;5;n and 38;2;r;g;b take the parameters after them.
                        when (paramAt(i + 1)) {
                            5 -> {
                                // Example: 38;5;196 gives Indexed(196), and parsing continues
                                // after the 196.
                                color = extendedColor(i + 1, minOf(i + 3, paramCount))
                                next = i + 3
                            }
                            2 -> {
                                // Example: 38;2;10;20;30 gives Rgb(0x0A141E). With fewer than
                                // three components no colour is set, and next still skips five,
                                // which can end the loop.
                                color = if (i + 4 < paramCount) rgb(i + 2) else null
                                next = i + 5
                            }
                            else -> {
                                // An unknown colour kind drops this code and the one after it.
                                color = null
                                next = i + 2
                            }
                        }
                    }
                    // A colour that could not be parsed leaves the style as it was.
                    if (color != null) {
                        s = when (p) {
                            38 -> s.copy(fg = color)
                            48 -> s.copy(bg = color)
                            else -> s.copy(underlineColor = color)
                        }
                    }
                }
            }
            i = next
        }
        // The style is assigned once at the end, so the setter refreshes eraseCell and the cache
        // only once.
        style = s
    }

    /** The colour in params [from] until [to]: `5:n`, `2:cs:r:g:b` or `2:r:g:b`. */
    private fun extendedColor(from: Int, to: Int): TermColor? = when (paramAt(from)) {
        // Example: from at 5 and from + 1 at 196 gives Indexed(196); a value outside 0..255 gives
        // null.
        5 -> paramAt(from + 1).takeIf { from + 1 < to && it in 0..255 }?.let { TermColor.Indexed(it) }
        2 -> when {
            // Five or more values mean a colour-space slot before r, g and b, as in
            // 38:2::10:20:30; exactly four mean r, g and b follow directly.
            to - from >= 5 -> rgb(from + 2)
            to - from == 4 -> rgb(from + 1)
            else -> null
        }
        else -> null
    }

    private fun rgb(at: Int): TermColor {
        // Each component is clamped to 0..255, and a left-out one counts as 0.
        fun c(i: Int) = paramAt(i).coerceIn(0, 255)
        return TermColor.Rgb((c(at) shl 16) or (c(at + 1) shl 8) or c(at + 2))
    }

    private fun paramAt(i: Int): Int = if (i < paramCount) params[i] else -1

    /** Parameter [i], 0 when left out. */
    private fun arg(i: Int): Int = paramAt(i).coerceAtLeast(0)

    /** Parameter [i] as a count: left out or 0 means 1. */
    private fun count(i: Int): Int = paramAt(i).coerceAtLeast(1)

    private fun reply(text: String) {
        replies.write(text.toByteArray(Charsets.US_ASCII))
    }

    private fun oscDispatch() {
        // A string cut off at MAX_OSC is discarded whole.
        if (oscOverflow) return
        val text = String(oscBuffer, 0, oscLength, Charsets.UTF_8)
        val semi = text.indexOf(';')
        // The number before the first semicolon picks the command, and a non-numeric one drops the
        // string.
        val code = (if (semi < 0) text else text.substring(0, semi)).toIntOrNull() ?: return
        val rest = if (semi < 0) "" else text.substring(semi + 1)
        when (code) {
            // An empty title goes back to null.
            0, 2 -> title = rest.ifEmpty { null }
            4 -> {
                // OSC 4 takes index;colour pairs. An index outside 0..255 or an unparsable colour
                // skips only its pair, and an odd trailing item is ignored. Example:
                // 4;1;rgb:ff/00/00 sets index 1 to 0xFF0000.
                val parts = rest.split(';')
                val next = palette.toMutableMap()
                for (k in 0 until parts.size / 2) {
                    val index = parts[2 * k].toIntOrNull()?.takeIf { it in 0..255 } ?: continue
                    next[index] = parseColor(parts[2 * k + 1]) ?: continue
                }
                palette = next
            }
            // OSC 104 with no indices clears every override; otherwise only the listed indices are
            // cleared, and items that are not numbers are skipped.
            104 -> palette = if (rest.isEmpty()) emptyMap() else palette - rest.split(';').mapNotNull { it.toIntOrNull() }.toSet()
            8 -> {
                // OSC 8 is params;URI: the link is whatever follows the second semicolon, and an
                // empty URI ends the link.
                val s = rest.indexOf(';')
                if (s >= 0) hyperlink = rest.substring(s + 1).ifEmpty { null }
            }
            52 -> {
                val s = rest.indexOf(';')
                // OSC 52 is selection;data and is ignored while clipboardWriteEnabled is false.
                if (!clipboardWriteEnabled || s < 0) return
                val data = rest.substring(s + 1)
                // A ? asks to read the clipboard, and nothing is replied.
                if (data == "?") return
                val decoded = try {
                    // Data that is not valid Base64 is dropped.
                    Base64.getDecoder().decode(data)
                } catch (_: IllegalArgumentException) {
                    return
                }
                clipboardWrites += String(decoded, Charsets.UTF_8)
            }
        }
    }

    /** `rgb:r/g/b` with 1 to 4 hex digits a component, or `#rgb` to `#rrrrggggbbbb`; null otherwise. */
    private fun parseColor(spec: String): Int? {
        // Each component is scaled to 0..255 as v * 255 / (16^digits - 1). Example: rgb:f/8/0
        // gives 255, 136 and 0, so 0xFF8800.
        if (spec.startsWith("rgb:")) {
            val parts = spec.substring(4).split('/')
            if (parts.size != 3) return null
            var rgb = 0
            for (p in parts) {
                if (p.length !in 1..4) return null
                val v = hex(p) ?: return null
                rgb = (rgb shl 8) or (v * 255 / ((1 shl (4 * p.length)) - 1))
            }
            return rgb
        }
        if (spec.startsWith("#")) {
            val digits = spec.length - 1
            val n = digits / 3
            // The digits must split evenly into three components of 1 to 4 digits each.
            if (digits % 3 != 0 || n !in 1..4) return null
            var rgb = 0
            // Example: #abc gives 0xA0B0C0, #aabbcc gives 0xAABBCC, and #aaabbbccc gives 0xAABBCC
            // after each component's last digit is dropped.
            for (k in 0 until 3) {
                val v = hex(spec.substring(1 + k * n, 1 + (k + 1) * n)) ?: return null
                // The digits are the high bits of the component, as in X11's #RGB forms.
                rgb = (rgb shl 8) or (if (n == 1) v shl 4 else v shr (4 * (n - 2)))
            }
            return rgb
        }
        return null
    }

    /**
     * The digits are checked by hand because toInt(16) would also take a leading sign; callers
     * pass at most four digits, so the value fits.
     */
    private fun hex(s: String): Int? =
        if (s.isNotEmpty() && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) s.toInt(16) else null

    // ---- Resets ----

    private fun clearGrid(g: Array<Row>) {
        // Rows fill with eraseCell, so a cleared screen takes the current background colour.
        for (r in g) r.reset(eraseCell)
    }

    private fun screenAlignment() {
        // Every row of the active grid is filled with E in the default style, and the region and
        // origin mode are reset.
        val e = TermCell("E")
        for (r in grid) r.reset(e)
        marginTop = 0
        marginBottom = rows - 1
        originMode = false
        moveTo(0, 0)
    }

    /** DECSTR: modes and attributes back to their defaults; the screen stays. */
    private fun softReset() {
        // The screens, scrollback, mouse and paste modes and the cursor position stay; both saved
        // cursors are forgotten.
        cursorVisible = true
        insertMode = false
        originMode = false
        autowrap = true
        applicationCursorKeys = false
        applicationKeypad = false
        marginTop = 0
        marginBottom = rows - 1
        style = TermStyle.Default
        g0Graphics = false
        g1Graphics = false
        shiftOut = false
        savedCursors.fill(null)
        pendingWrap = false
    }

    /** RIS: everything but the scrollback and the title back to how it started. */
    private fun fullReset() {
        // softReset runs first so that style is back to default, and eraseCell is Blank, before
        // the grids are cleared.
        softReset()
        hyperlink = null
        switchScreen(false)
        clearGrid(mainGrid)
        clearGrid(altGrid)
        row = 0
        col = 0
        tabStops = defaultTabStops(cols)
        mouseTracking = MouseTracking.Off
        sgrMouse = false
        sgrPixelsMouse = false
        bracketedPaste = false
        focusReporting = false
        palette = emptyMap()
        // DECSCUSR 0 brings back the default cursor and lets setDefaultCursor take effect again.
        setCursorStyle(0)
        lastPrinted = -1
    }

    private companion object {
        const val GROUND = 0
        const val ESCAPE = 1
        const val ESCAPE_INTERMEDIATE = 2
        const val CSI_PARAM = 3
        const val CSI_INTERMEDIATE = 4
        const val CSI_IGNORE = 5
        const val OSC_STRING = 6
        const val STRING_IGNORE = 7

        const val MAX_PARAMS = 32
        const val MAX_PARAM_VALUE = 65535

        // Big enough for an OSC 52 copy of a few megabytes of text.
        const val MAX_OSC = 8 shl 20

        const val PASTE_START = "\u001b[200~"
        const val PASTE_END = "\u001b[201~"

        /**
         * Indexed by byte value; only the printable entries 0x20..0x7E are used.
         */
        val ASCII = Array(128) { it.toChar().toString() }

        /** DEC special graphics for `_` to `~`. */
        val DEC_GRAPHICS = (
            " ◆▒␉␌␍␊°±␤␋┘┐┌└┼⎺⎻─⎼⎽├┤┴┬│≤≥π≠£·"
            ).map { it.toString() }.toTypedArray()

        // Strings of the commoner code points, made once; filling it from several emulators is harmless.
        val STRINGS = arrayOfNulls<String>(0x3000)

        fun codePointString(cp: Int): String {
            // Code points from 0x3000 up get a new string each time; below that, the first use
            // stores the string for reuse.
            if (cp >= STRINGS.size) return Character.toString(cp)
            return STRINGS[cp] ?: Character.toString(cp).also { STRINGS[cp] = it }
        }

        fun newGrid(cols: Int, rows: Int) = Array(rows) { Row(cols, TermCell.Blank) }

        /**
         * Example: 20 columns give stops at 0, 8 and 16.
         */
        fun defaultTabStops(cols: Int) = BooleanArray(cols) { it % 8 == 0 }
    }
}
