/*
 * Searches a grid of cells for a query and reports each hit as a row with a start column and an
 * exclusive end column. Each row's cell texts are joined into one string, along with a map from
 * each character index back to its column. The pattern runs over that string, and each hit's
 * character range is mapped back to cells.
 */
package app.garrinor.shared.terminal

/** The hits of one [searchTerminal] run, in reading order. */
data class TerminalSearch(val matches: List<TerminalMatch>)

/**
 * Finds [query] on the rows [startRow] until [endRow] of [screen], each row on its own (a hit
 * never spans two rows). With [regex] the query is a regular expression; one that does not
 * compile finds nothing. Zero-length hits are skipped, as they would draw nothing.
 */
fun searchTerminal(
    screen: List<List<TermCell>>,
    query: String,
    caseSensitive: Boolean,
    regex: Boolean,
    startRow: Int = 0,
    endRow: Int = screen.size,
): TerminalSearch {
    if (query.isEmpty()) return TerminalSearch(emptyList())
    val options = if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
    val pattern = runCatching { Regex(if (regex) query else Regex.escape(query), options) }.getOrNull()
        ?: return TerminalSearch(emptyList())
    val matches = mutableListOf<TerminalMatch>()
    /**
     * The bounds are clamped to the screen, so out-of-range arguments shrink the scan instead of
     * throwing. A startRow at or past endRow scans nothing.
     */
    for (row in startRow.coerceAtLeast(0) until endRow.coerceAtMost(screen.size)) {
        val cells = screen[row]
        val text = StringBuilder()
        // The column each character of the joined text came from: a cell may hold several chars
        // (a surrogate pair, combining marks) and a wide tail holds none.
        val columnOf = IntArray(cells.sumOf { it.text.length })
        cells.forEachIndexed { col, cell ->
            cell.text.forEach { columnOf[text.length] = col; text.append(it) }
        }
        for (hit in pattern.findAll(text)) {
            if (hit.range.isEmpty()) continue
            // The end is exclusive: a hit whose last character sits in column 7 ends at 8.
            var end = columnOf[hit.range.last] + 1
            // A hit ending on a wide character covers its tail cell too.
            while (end < cells.size && cells[end].text.isEmpty()) end++
            matches += TerminalMatch(row, columnOf[hit.range.first], end)
        }
    }
    return TerminalSearch(matches)
}
