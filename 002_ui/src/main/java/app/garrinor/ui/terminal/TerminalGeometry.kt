/*
 * Converts between pixels and terminal cells and supports auto-fit. [terminalMetrics] measures one
 * cell for a text style. The resulting [TerminalMetrics] feed the PTY size in [gridSizeFor],
 * pointer mapping in [cellAtOffset], caret placement, the visible row range and scroll-to-row. For
 * auto-fit, [gridNeedsShrink] says whether the program's layout wants a wider screen, and
 * [fitFontScale] gives the scale that fits the grid. [autoFitFloor] and [autoFitLineHeightRatio]
 * bound how far it goes. Zero or negative sizes are guarded throughout, so nothing divides by zero
 * before layout.
 */
package app.garrinor.ui.terminal

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnitType
import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.TermCell
import app.garrinor.shared.terminal.TerminalPos
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Number of glyphs measured for one cell width. Averaging over a run absorbs the rounding a
 * single glyph's advance would carry into every column.
 */
private const val METRICS_SAMPLE = 64

/** Smallest font size, in sp, that auto-fit shrinks to; below it text stops being readable. */
private const val AUTO_FIT_MIN_SP = 7f

/** Line height ratio ceiling while auto-fit has shrunk the text: a tighter grid shows more rows. */
private const val AUTO_FIT_MAX_LINE_HEIGHT = 1.1f

/** The size of one terminal cell in px, as laid out with the current text style. */
data class TerminalMetrics(val cellWidth: Float, val cellHeight: Float)

/**
 * Measures the cell of [style]: the width is the mean advance over a run of "M", the height the
 * style's line height (or the measured line when the style sets none).
 */
internal fun terminalMetrics(measurer: TextMeasurer, style: TextStyle, density: Density): TerminalMetrics {
    val layout = measurer.measure("M".repeat(METRICS_SAMPLE), style, softWrap = false, maxLines = 1)
    /**
     * The width is averaged over the sample. A line ending at 537.6 px gives cells 8.4 px wide.
     */
    val width = layout.multiParagraph.getLineRight(0) / METRICS_SAMPLE
    val lineHeight = style.lineHeight
    val height = with(density) {
        // An sp line height converts directly. An em height scales the font size: 1.2 em at 14 sp
        // and density 2 gives 33.6 px. Any other type, such as unspecified, falls back to the
        // measured line height.
        when (lineHeight.type) {
            TextUnitType.Sp -> lineHeight.toPx()
            // An em line height is relative to the font size.
            TextUnitType.Em -> lineHeight.value * style.fontSize.toPx()
            else -> layout.size.height.toFloat()
        }
    }
    return TerminalMetrics(width, height)
}

/**
 * The PTY size that fits a [widthPx] × [heightPx] view with [paddingPx] on each side: whole cells
 * only, at least 1 × 1. The pixel size reported is the content area inside the padding.
 */
internal fun gridSizeFor(widthPx: Int, heightPx: Int, paddingPx: Float, m: TerminalMetrics): PtySize {
    // With a width of 800, padding of 8 and cells 8.4 px wide, the content is 784 px, which gives
    // floor(93.3) = 93 columns. Padding larger than half the view gives 0 rather than a negative
    // width.
    val contentW = (widthPx - 2 * paddingPx).coerceAtLeast(0f)
    val contentH = (heightPx - 2 * paddingPx).coerceAtLeast(0f)
    // A zero cell size gives 0 here, which the coerce below turns into one cell.
    val cols = if (m.cellWidth > 0f) floor(contentW / m.cellWidth).toInt() else 0
    val rows = if (m.cellHeight > 0f) floor(contentH / m.cellHeight).toInt() else 0
    // Columns and rows come first, then the content size truncated to whole px.
    return PtySize(cols.coerceAtLeast(1), rows.coerceAtLeast(1), contentW.toInt(), contentH.toInt())
}

/**
 * The font scale at which [cols] × [rows] cells of [m] fill the [w] × [h] view inside [pad]: the
 * tighter of the two axes. 1 while the view or the grid is empty, so nothing scales before layout.
 */
internal fun fitFontScale(w: Int, h: Int, pad: Float, m: TerminalMetrics, cols: Int, rows: Int): Float {
    val contentW = w - 2 * pad
    val contentH = h - 2 * pad
    // Before layout, with no content area or no grid, the scale stays 1 so the text is not
    // resized.
    if (contentW <= 0f || contentH <= 0f || cols <= 0 || rows <= 0) return 1f
    if (m.cellWidth <= 0f || m.cellHeight <= 0f) return 1f
    // Content of 784 × 584 with 100 columns of 8.4 px gives 0.933 across and 30 rows of 20 px
    // gives 0.973 down. The smaller scale, 0.933, is returned. A grid that already fits gives more
    // than 1.
    return minOf(contentW / (cols * m.cellWidth), contentH / (rows * m.cellHeight))
}

/** The line height ratio used once auto-fit has shrunk the text: [lineHeight], capped. */
internal fun autoFitLineHeightRatio(lineHeight: Float): Float = lineHeight.coerceAtMost(AUTO_FIT_MAX_LINE_HEIGHT)

/**
 * The lowest scale auto-fit may shrink a [fontSizeSp] font to: the scale that reaches a readable
 * minimum size. A font already at or below that minimum is never shrunk (1).
 */
internal fun autoFitFloor(fontSizeSp: Float): Float =
    if (fontSizeSp <= AUTO_FIT_MIN_SP) 1f else AUTO_FIT_MIN_SP / fontSizeSp

/**
 * Whether the visible grid (the last [rows] lines of [screen]) has a line whose content reaches
 * its last column: the program laid out for a wider screen, so auto-fit should shrink. The cursor
 * line is left out, because a command being typed fills up by typing, not by layout.
 */
internal fun gridNeedsShrink(screen: List<List<TermCell>>, rows: Int, cursorRow: Int): Boolean {
    // The visible rows are the last [rows] lines. A screen shorter than that is checked from its
    // first line.
    val first = (screen.size - rows).coerceAtLeast(0)
    // [cursorRow] is compared with the screen's own indices, so it must count from the top of
    // [screen].
    return (first until screen.size).any { it != cursorRow && screen[it].reachesLastColumn() }
}

/**
 * Whether this row has content in its last column. Such a row may also have been soft-wrapped, so
 * link detection reads it together with the next one.
 */
internal fun List<TermCell>.reachesLastColumn(): Boolean {
    // An empty row never reaches its last column.
    val last = lastOrNull() ?: return false
    // "" is the right half of a wide character, which is content too.
    return last.text.isEmpty() || last.text.isNotBlank()
}

/** The cell under [offset] (content px): floored, never negative. */
internal fun cellAtOffset(offset: Offset, m: TerminalMetrics): TerminalPos = cellAtOffset(offset.x, offset.y, m)

/** The cell under ([x], [y]) in content px: floored, never negative. */
internal fun cellAtOffset(x: Float, y: Float, m: TerminalMetrics): TerminalPos = TerminalPos(
    floor(y / m.cellHeight).toInt().coerceAtLeast(0),
    floor(x / m.cellWidth).toInt().coerceAtLeast(0),
)

/**
 * The caret's top-left in viewport px for the cell ([row], [col]), the row kept inside a screen of
 * [screenSize] lines and shifted up by [scroll].
 */
internal fun caretOffsetPx(row: Int, col: Int, screenSize: Int, m: TerminalMetrics, scroll: Int): Pair<Float, Float> {
    // The row is clamped into the screen. An empty screen clamps to row 0 instead of producing a
    // reversed range.
    val r = row.coerceIn(0, (screenSize - 1).coerceAtLeast(0))
    // Negative columns become 0. Only y is shifted by the scroll, because the grid scrolls
    // vertically.
    return col.coerceAtLeast(0) * m.cellWidth to r * m.cellHeight - scroll
}

/**
 * The rows of [rowCount] that a [viewportHeightPx] view scrolled by [scrollPx] shows, including
 * rows only partly in view.
 */
internal fun visibleRowWindow(scrollPx: Float, viewportHeightPx: Float, cellHeight: Float, rowCount: Int): IntRange {
    // With no cell height or no rows, nothing is visible.
    if (cellHeight <= 0f || rowCount <= 0) return IntRange.EMPTY
    // Scroll 50, a 100 px view and 20 px rows give first 2 and end ceil(7.5) = 8, so rows 2..7 are
    // shown, with row 2 only partly visible.
    val first = floor(scrollPx / cellHeight).toInt().coerceIn(0, rowCount)
    // Clamping from first keeps end at or past first, so the range is never reversed.
    val end = ceil((scrollPx + viewportHeightPx) / cellHeight).toInt().coerceIn(first, rowCount)
    return first until end
}

/**
 * The scroll that brings [row] fully into a [visibleHeight] view, clamped to `0..max`, or null when
 * it is fully visible at [scroll]. A row above the view lands at its top, one below at its bottom.
 */
internal fun scrollToRow(row: Int, scroll: Int, visibleHeight: Float, max: Int, cellHeight: Float): Int? {
    val top = row * cellHeight
    val bottom = top + cellHeight
    // A row already fully in view needs no scroll, which is signalled by null.
    if (top >= scroll && bottom <= scroll + visibleHeight) return null
    // A row above the view aligns its top with the view's top. A row below aligns its bottom with
    // the view's bottom. For row 10 with 20 px cells in a 100 px view, the target is 220 − 100 =
    // 120.
    val target = if (top < scroll) floor(top).toInt() else ceil(bottom - visibleHeight).toInt()
    // A negative max, from content shorter than the view, clamps to 0.
    return target.coerceIn(0, max.coerceAtLeast(0))
}

/** Whether a view at [value] counts as at the bottom of [max]: within [slackPx] of it. */
internal fun shouldStickToBottom(value: Int, max: Int, slackPx: Int): Boolean = value >= max - slackPx
