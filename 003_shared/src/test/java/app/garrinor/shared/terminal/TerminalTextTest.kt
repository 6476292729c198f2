package app.garrinor.shared.terminal

import app.garrinor.shared.terminal.highlight.HighlightKind
import app.garrinor.shared.terminal.highlight.HighlightKind.Command
import app.garrinor.shared.terminal.highlight.HighlightKind.Flag
import app.garrinor.shared.terminal.highlight.HighlightKind.Operator
import app.garrinor.shared.terminal.highlight.HighlightKind.Path
import app.garrinor.shared.terminal.highlight.HighlightKind.Quoted
import app.garrinor.shared.terminal.highlight.HighlightKind.Variable
import app.garrinor.shared.terminal.highlight.HighlightSpan
import app.garrinor.shared.terminal.highlight.highlightCommandLine
import app.garrinor.shared.terminal.highlight.highlightOutput
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class TerminalTextTest {
    private fun row(vararg cells: String) = cells.map { TermCell(it) }

    private fun row(text: String) = text.map { TermCell(it.toString()) }

    private fun pieces(text: String, spans: List<HighlightSpan>) =
        spans.map { text.substring(it.start, it.endExclusive) to it.kind }

    @Test
    fun `search matches by case or regex, maps wide characters to columns and keeps to the window`() {
        val screen = listOf(row("Error: error"), row("a", "日", "", "本", "", "b"), row("error again"))
        fun find(query: String, caseSensitive: Boolean = false, regex: Boolean = false, start: Int = 0, end: Int = 3) =
            searchTerminal(screen, query, caseSensitive, regex, start, end).matches

        assertEquals(
            listOf(TerminalMatch(0, 0, 5), TerminalMatch(0, 7, 12), TerminalMatch(2, 0, 5)),
            find("error"),
        )
        assertEquals(listOf(TerminalMatch(0, 7, 12)), find("error", caseSensitive = true, end = 1))
        assertEquals(listOf(TerminalMatch(2, 0, 11)), find("^e.*n$", caseSensitive = true, regex = true))
        assertEquals(emptyList(), find("(", regex = true))
        assertEquals(emptyList(), find("x*", regex = true))
        assertEquals(emptyList(), find(""))
        // A hit on a wide character covers its tail cell.
        assertEquals(listOf(TerminalMatch(1, 1, 5)), find("日本"))
        assertEquals(listOf(TerminalMatch(1, 3, 6)), find("本b"))
        assertEquals(listOf(TerminalMatch(2, 0, 5)), find("error", start = 1))
    }

    @Test
    fun `a command line splits into commands, flags, quotes, variables, operators and paths`() {
        val line = "FOO=1 ls -la \"my dir\" \$HOME ~/x | grep -v \${PAT} >> ./out.txt && cd /tmp; echo 'a b'"
        assertEquals(
            listOf(
                "ls" to Command, "-la" to Flag, "\"my dir\"" to Quoted, "\$HOME" to Variable, "~/x" to Path,
                "|" to Operator, "grep" to Command, "-v" to Flag, "\${PAT}" to Variable, ">>" to Operator,
                "./out.txt" to Path, "&&" to Operator, "cd" to Command, "/tmp" to Path, ";" to Operator,
                "echo" to Command, "'a b'" to Quoted,
            ),
            pieces(line, highlightCommandLine(line)),
        )
    }

    @Test
    fun `output marks URLs, numbers and whole status words in any case`() {
        val text = "ERROR: get https://example.com/a?b=1. failed 3 times from 10.0.0.1, terror; Warning: ok, Done"
        assertEquals(
            listOf(
                "ERROR" to HighlightKind.Error, "https://example.com/a?b=1" to HighlightKind.Url,
                "failed" to HighlightKind.Error, "3" to HighlightKind.Number, "10.0.0.1" to HighlightKind.Number,
                "Warning" to HighlightKind.Warning, "ok" to HighlightKind.Success, "Done" to HighlightKind.Success,
            ),
            pieces(text, highlightOutput(text)),
        )
    }

    @Test
    fun `display filter drops controls and bidi overrides but keeps newline, tab and ZWJ`() {
        val text = "abc\u202Efed\u200B\n\tx\u0007y\u009B\u200Dz"
        assertEquals("abcfed\n\txy\u200Dz", text.filter(::isSafeDisplayChar))
    }
}
