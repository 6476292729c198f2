/*
 * Works out syntax highlights for the visible terminal rows: command lines typed at a prompt, and
 * ordinary output. commandSlice finds where a command sits on a row. commandLineText and
 * RowTextBuilder turn cells into text with a map back to columns. columnSpan then converts the
 * shared highlighters' text spans into ColumnSpan ranges. A row highlighted as a command is never
 * also highlighted as output.
 */
package app.garrinor.ui.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.garrinor.shared.terminal.TermCell
import app.garrinor.shared.terminal.TerminalPos
import app.garrinor.shared.terminal.highlight.HighlightSpan
import app.garrinor.shared.terminal.highlight.highlightCommandLine
import app.garrinor.shared.terminal.highlight.highlightOutput

/** Where a shell prompt commonly ends; the command line starts after the last of these. */
private val PROMPT_ENDS = listOf("$ ", "# ", "% ", "> ", "❯ ")

/**
 * Highlights of the rows in [window], as [LocalTerminalHighlight] asks: command lines typed at
 * a prompt and the output around them. Worked out anew when the screen's content changes.
 */
@Composable
internal fun rememberRowHighlights(
    state: TerminalScreenState,
    screen: List<List<TermCell>>,
    window: IntRange,
): Map<Int, RowHighlight> {
    val settings = LocalTerminalHighlight.current
    val version = state.screenContentVersion
    // The cached result is rebuilt only when one of these keys changes, so changes to the screen
    // take effect through screenContentVersion.
    return remember(state, version, window, settings) {
        // With both kinds of highlighting off, no rows are scanned.
        if (!settings.commandLine && !settings.output) emptyMap()
        else rowHighlights(
            HighlightSource(screen, TerminalPos(state.cursorRow, state.cursorCol), state.altScreen, state.executedCommands.toSet()),
            window,
            settings,
        )
    }
}

/** The highlight of each row in [window] that has one; none on the alt screen, whose program colours itself. */
internal fun rowHighlights(source: HighlightSource, window: IntRange, settings: TerminalHighlight): Map<Int, RowHighlight> {
    if (source.altScreen) return emptyMap()
    // Window rows that fall off the screen are dropped, so a window larger than the screen is
    // accepted.
    val rows = window.filter { it in source.screen.indices }
    val slices = if (settings.commandLine) rows.mapNotNull { commandSlice(source, it) } else emptyList()
    val out = HashMap<Int, RowHighlight>()
    for (slice in slices) {
        val line = commandLineText(source.screen[slice.row], slice)
        val spans = highlightCommandLine(line.text).mapNotNull { columnSpan(it) { i -> line.colAt(i) } }
        if (spans.isNotEmpty()) out[slice.row] = RowHighlight.of(spans)
    }
    if (settings.output) {
        // Rows already highlighted as commands are skipped by the output pass.
        val commandRows = slices.map { it.row }.toSet()
        for (r in rows) {
            if (r in commandRows) continue
            val text = RowTextBuilder(source.screen[r].size, false).apply { append(source.screen[r], r) }.build() ?: continue
            val spans = highlightOutput(text.text).mapNotNull { columnSpan(it, text::column) }
            if (spans.isNotEmpty()) out[r] = RowHighlight.of(spans)
        }
    }
    return out
}

// The command typed on [row]: after the prompt on the cursor's row, else a command this session ran.
private fun commandSlice(source: HighlightSource, row: Int): CommandLineSlice? {
    val text = source.screen[row].joinToString("") { it.text }.trimEnd()
    val cells = source.screen[row]
    // Text index -> column, for rows holding wide characters.
    fun colOf(index: Int): Int {
        var seen = 0
        for (c in cells.indices) {
            if (seen >= index) return c
            seen += cells[c].text.length
        }
        return cells.size
    }
    if (row == source.cursor?.row) {
        // Takes the end of the latest prompt marker on the row, or -1 when there is none. For
        // example, "~$ ls" has "$ " at index 1, so the command starts at index 3.
        val end = PROMPT_ENDS.maxOf { text.lastIndexOf(it).let { i -> if (i < 0) -1 else i + it.length } }
        // A row with no prompt, or with nothing typed after it, gives no slice.
        if (end > 0 && end < text.length) return CommandLineSlice(row, colOf(end), colOf(text.length))
        return null
    }
    // Picks the longest executed command the row ends with, and only when text precedes it, so a
    // bare command with no prompt before it is not taken.
    val command = source.executedCommands.filter { text.endsWith(it) && text.length > it.length }.maxByOrNull { it.length }
        ?: return null
    return CommandLineSlice(row, colOf(text.length - command.length), colOf(text.length))
}

/**
 * Builds the slice's text one character at a time, recording each character's column, so
 * highlighter offsets map back to cells even when a cell holds more than one character.
 */
private fun commandLineText(cells: List<TermCell>, slice: CommandLineSlice): CommandLineText {
    val text = StringBuilder()
    val cols = ArrayList<Int>()
    for (c in slice.startCol until slice.endColExclusive) for (ch in cells[c].text) {
        text.append(ch)
        cols.add(c)
    }
    return CommandLineText(text.toString(), IntArray(cols.size) { slice.row }, cols.toIntArray())
}

private fun columnSpan(span: HighlightSpan, columnOf: (Int) -> Int): ColumnSpan? {
    // Empty or reversed spans are dropped.
    if (span.endExclusive <= span.start) return null
    // The end is the last character's column plus one. For example, characters 3 to 5 on columns 3
    // to 5 give columns 3 until 6.
    return ColumnSpan(columnOf(span.start), columnOf(span.endExclusive - 1) + 1, span.kind)
}
