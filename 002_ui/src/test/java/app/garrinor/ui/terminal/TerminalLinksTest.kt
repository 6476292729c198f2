/*
 * Checks link detection on terminal rows. A URL soft-wrapped across rows becomes one link with a
 * span on each row. An OSC 8 hyperlink attached to cells takes priority over the visible text.
 * Non-web schemes are refused. File paths are found under the pointer or in a selection of one
 * line.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.TermCell
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TerminalLinksTest {
    private fun row(s: String) = s.map { TermCell(it.toString()) }

    @Test
    fun `a URL wrapped onto the next row is one link on both rows`() {
        // The URL fills columns 4–14 of row 0 and goes on in row 1. The closing bracket and full
        // stop after it are not part of the link.
        val screen = listOf(row("see https://exa"), row("mple.com/a). ok"))
        val uri = "https://example.com/a"
        assertEquals(
            mapOf(0 to listOf(TextLinkSpan(4, 15, uri)), 1 to listOf(TextLinkSpan(0, 10, uri))),
            linkSpansByRow(screen, 0..1),
        )
        // Opening from inside the second row's span gives the whole joined URL.
        assertEquals(uri, openableLinkAt(screen, 1, 3))
    }

    @Test
    fun `the OSC 8 link wins and unsafe schemes are refused`() {
        val text = row("https://shown.example javascript://x")
        // Only the first five cells carry an OSC 8 target, which differs from the visible text.
        val screen = listOf(text.mapIndexed { i, c -> if (i < 5) c.copy(hyperlink = "https://real.example") else c })
        assertEquals("https://real.example", openableLinkAt(screen, 0, 2))
        assertNull(openableLinkAt(screen, 0, 25))
        // The scheme refusal also applies to OSC 8 targets.
        assertNull(openableLinkAt(listOf(listOf(TermCell("x", hyperlink = "javascript:alert(1)"))), 0, 0))
    }

    @Test
    fun `paths are found under the pointer and in a one-line selection`() {
        // The trailing ":12" line suffix is left out of the path span and its text.
        assertEquals(TextLinkSpan(4, 14, "./src/a.kt"), filePathSpanAt(row("cat ./src/a.kt:12"), 6))
        // A position inside a URL gives no path.
        assertNull(filePathSpanAt(row("see https://x.org/a"), 12))
        // Surrounding blanks and a trailing newline are trimmed from the selection.
        assertEquals("~/notes.txt", filePathFromSelection("  ~/notes.txt\n"))
        // A selection over more than one line gives no path, and neither does a bare word on the
        // next line.
        assertNull(filePathFromSelection("/etc/hosts\n/etc/passwd"))
        assertNull(filePathFromSelection("hello"))
    }
}
