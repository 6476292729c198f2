package app.garrinor.ui.terminal

/**
 * A command line's text plus a per-character map back to the visible
 * `(row, col)` cell it was painted at.
 *
 * [rowAt] and [colAt] are only valid for indices below `text.length`.
 */
internal class CommandLineText(
    val text: String,
    private val rows: IntArray,
    private val cols: IntArray,
) {
    /**
     * Out-of-range indices throw instead of clamping, so check against text length first.
     */
    fun rowAt(index: Int): Int = rows[index]

    fun colAt(index: Int): Int = cols[index]
}
