/*
 * Holds the value types of the terminal's screen model. Colours and SGR flags make up a TermStyle,
 * which with a grapheme and a link makes a TermCell. Rows of cells form the grid that TerminalPos,
 * TerminalSelection and TerminalMatch address. TerminalSession is the byte stream and control
 * channel behind a view.
 */
package app.garrinor.shared.terminal

import app.garrinor.shared.ssh.PtySize
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** A colour as the remote program set it: the theme default, a palette index or a 24-bit value. */
sealed interface TermColor {
    data object Default : TermColor

    /** An index into the 256-colour palette: 0-15 are the theme's ANSI colours. */
    data class Indexed(val index: Int) : TermColor

    /** A truecolor value, 0xRRGGBB. */
    data class Rgb(val rgb: Int) : TermColor
}

/** SGR 4 and its sub-parameters 4:1 to 4:5. */
enum class UnderlineStyle { None, Single, Double, Curly, Dotted, Dashed }

/** The rendition a cell was written with (SGR state). */
data class TermStyle(
    val fg: TermColor = TermColor.Default,
    val bg: TermColor = TermColor.Default,
    val bold: Boolean = false,
    val dim: Boolean = false,
    val italic: Boolean = false,
    val underlineStyle: UnderlineStyle = UnderlineStyle.None,
    val underlineColor: TermColor = TermColor.Default,
    val inverse: Boolean = false,
    val hidden: Boolean = false,
    val strike: Boolean = false,
) {
    /**
     * Underline is derived from underlineStyle, so setting the style alone turns it on or off.
     */
    val underline: Boolean get() = underlineStyle != UnderlineStyle.None

    companion object {
        val Default = TermStyle()
    }
}

/**
 * One cell: its grapheme ([text] is `""` on the right half of a wide character), its style and
 * the OSC 8 link it belongs to.
 */
data class TermCell(
    val text: String,
    val style: TermStyle = TermStyle.Default,
    val hyperlink: String? = null,
) {
    companion object {
        /**
         * A blank cell is one space in the default style, not an empty string, because an empty
         * text marks the right half of a wide character.
         */
        val Blank = TermCell(" ")
    }
}

/** A cell address; [row] counts from the first scrollback line, so it stays put as output scrolls. */
data class TerminalPos(val row: Int, val col: Int) : Comparable<TerminalPos> {
    /**
     * Orders by row, then by column, so positions compare in reading order: (2,79) sorts before
     * (3,0).
     */
    override fun compareTo(other: TerminalPos): Int =
        if (row != other.row) row.compareTo(other.row) else col.compareTo(other.col)
}

/**
 * A stream selection from [anchor] (where it began) to [focus] (where it was dragged), the end
 * column exclusive in reading order.
 */
data class TerminalSelection(val anchor: TerminalPos, val focus: TerminalPos) {
    /**
     * start and end sort the two ends, so a selection dragged backwards covers the same cells as
     * one dragged forwards.
     */
    val start: TerminalPos get() = minOf(anchor, focus)
    val end: TerminalPos get() = maxOf(anchor, focus)
    /**
     * An empty selection contains no cell, since start equals end and contains needs p < end.
     */
    val isEmpty: Boolean get() = anchor == focus

    fun contains(row: Int, col: Int): Boolean {
        val p = TerminalPos(row, col)
        // Rows strictly between start and end are inside whole. For start (1,5) and end (3,2),
        // both (2,0) and (2,300) are inside, while (3,2) is not.
        return p >= start && p < end
    }
}

/** A search hit on [row], columns [startCol] until [endCol]. */
data class TerminalMatch(val row: Int, val startCol: Int, val endCol: Int)

/** Whether the session behind a terminal still runs. */
sealed interface TerminalState {
    data object Open : TerminalState

    /** The far end is gone; [exitCode] when it told one. */
    data class Closed(val exitCode: Int? = null) : TerminalState
}

/** DECSCUSR cursor shapes. */
enum class CursorShape { Block, Underline, Bar }

enum class MouseButton { Left, Middle, Right, WheelUp, WheelDown }

enum class MouseEventType { Press, Release, Drag, Move }

/** What mouse events the remote program asked for: DECSET 9, 1000, 1002 or 1003. */
enum class MouseTracking { Off, X10, Normal, ButtonEvent, AnyEvent }

/** The bytes behind a terminal view: a shell, a watched share, a recording played back. */
interface TerminalSession {
    /** What the far end prints; completes when it closes. Collected once. */
    val output: Flow<ByteArray>

    /**
     * Unlike output, this can be read at any moment, as a StateFlow always holds its latest value.
     */
    val state: StateFlow<TerminalState>

    suspend fun write(bytes: ByteArray)

    suspend fun resize(size: PtySize)

    suspend fun close()
}

/** Whether a runbook step's token has come back in the output: the step's prompt returned. */
sealed interface TerminalStepMark {
    /** Registered and not seen yet. */
    data object Pending : TerminalStepMark

    /** Seen, with the exit status the step's mark carried. */
    data class Returned(val exitCode: Int) : TerminalStepMark

    /** Never registered, or already taken. */
    data object Unknown : TerminalStepMark
}
