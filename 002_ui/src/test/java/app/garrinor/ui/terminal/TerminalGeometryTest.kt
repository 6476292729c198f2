/*
 * Checks the pure geometry helpers: how many whole cells fit in a padded view, which cell a
 * pointer offset hits, how far to scroll to bring a row into view, and when a grid is filled to
 * its last column and needs to shrink. Every metric uses 10×20 px cells.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.TermCell
import app.garrinor.shared.terminal.TerminalPos
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TerminalGeometryTest {
    private val m = TerminalMetrics(cellWidth = 10f, cellHeight = 20f)

    @Test
    fun `the grid fits whole cells inside the padding, never below one by one`() {
        // 205 − 2·10 padding leaves 185 px, and 185 / 10 gives 18 columns. 100 − 20 leaves 80 px,
        // and 80 / 20 gives 4 rows. The pixel fields carry the inner size.
        assertEquals(PtySize(18, 4, 185, 80), gridSizeFor(205, 100, 10f, m))
        // 12 − 20 is negative, so the pixel size clamps to 0 while the grid stays at one column
        // and one row.
        assertEquals(PtySize(1, 1, 0, 0), gridSizeFor(12, 12, 10f, m))
        // Row 45 / 20 = 2. The negative x clamps to column 0.
        assertEquals(TerminalPos(2, 0), cellAtOffset(-5f, 45f, m))
    }

    @Test
    fun `a row is scrolled into view only when it is not fully visible`() {
        // A 100 px view at scroll 200 shows rows 10 to 14.
        assertNull(scrollToRow(12, 200, 100f, 1_000, 20f))
        // Row 8 is above the view, so its top, 8·20 = 160, becomes the scroll.
        assertEquals(160, scrollToRow(8, 200, 100f, 1_000, 20f))
        // Row 16 is below the view, so the scroll puts its bottom, 17·20 = 340, at the view's
        // bottom: 340 − 100 = 240.
        assertEquals(240, scrollToRow(16, 200, 100f, 1_000, 20f))
        // Row 40 would need 41·20 − 100 = 720, which is capped at the maximum of 250.
        assertEquals(250, scrollToRow(40, 200, 100f, 250, 20f))
        // Sticking to the bottom allows 10 px of slack, so 90 against 100 sticks and 89 does not.
        assertTrue(shouldStickToBottom(90, 100, 10))
        assertFalse(shouldStickToBottom(89, 100, 10))
    }

    @Test
    fun `a visible line filled to the last column asks for a shrink, unless the cursor is on it`() {
        fun row(s: String) = s.map { TermCell(it.toString()) }
        // The first line is scrollback, outside the three visible rows.
        val screen = listOf(row("abcd"), row("ab  "), row("abcd"), row("    "))
        // Only the last three rows count. Row 2 is full to its last column, and the cursor is
        // elsewhere, on row 3.
        assertTrue(gridNeedsShrink(screen, rows = 3, cursorRow = 3))
        assertFalse(gridNeedsShrink(screen, rows = 3, cursorRow = 2))
    }
}
