/*
 * Finds URLs and file paths in the terminal's cell grid and decides what a click or a selection
 * opens. RowTextBuilder joins rows into one text, the regexes match on that text, and the match
 * offsets are mapped back to columns. A URL that runs past the last column is followed across at
 * most MAX_LINK_ROWS rows. Detected URLs and OSC 8 hyperlinks pass only when their scheme is in
 * SAFE_SCHEMES, and a path must name more than its prefix.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.TermCell

/** How many rows one wrapped URL may span; the cap keeps a full-width screen from joining whole. */
private const val MAX_LINK_ROWS = 8

/**
 * A URL with a `scheme://`. The body takes only the characters a URL may hold, so box drawing or
 * prose right after it ends the match.
 */
private val URL_PATTERN = Regex("""[A-Za-z][A-Za-z0-9+.\-]*://[\w\-.~:/?#\[\]@!$&()*+,;=%]+""")

/**
 * An absolute, `~/`, `./` or `../` path starting a word: after a line start, a blank, a quote, an
 * opening bracket or `=`. A `:line` suffix and punctuation end it.
 */
private val PATH_PATTERN = Regex("""(?<![^\s'"(\[{<=])(?:~|\.\.?)?/[^\s'"<>|:;,()\[\]{}]+""")

/** Schemes that are opened on a click; anything else (javascript:, custom handlers) is refused. */
private val SAFE_SCHEMES = setOf("http", "https", "ftp", "ftps", "mailto", "file")

/** Counts [linkSpansByRow] passes; the caller bumps it per scan. */
internal var linkScanPasses = 0

/** Whether [uri] names one of the [SAFE_SCHEMES]. */
private fun isSafeLink(uri: String): Boolean {
    // colon > 0 rejects text that has no colon or starts with one. The scheme is compared in lower
    // case, so HTTPS: passes.
    val colon = uri.indexOf(':')
    return colon > 0 && uri.substring(0, colon).lowercase() in SAFE_SCHEMES
}

/** [url] without trailing sentence punctuation or a closing bracket it did not open. */
private fun trimUrl(url: String): String {
    var end = url.length
    while (end > 0) {
        val ch = url[end - 1]
        val body = url.substring(0, end)
        val unbalanced = (ch == ')' && body.count { it == ')' } > body.count { it == '(' }) ||
            (ch == ']' && body.count { it == ']' } > body.count { it == '[' })
        if (ch in ".,;:!?" || unbalanced) end-- else break
    }
    return url.substring(0, end)
}

/** The column after [lastCol], past the right half of a wide character there. */
private fun endAfter(row: List<TermCell>, lastCol: Int): Int {
    var end = lastCol + 1
    // The right half of a wide character is a cell with empty text, so the end is pushed past such
    // cells to cover the whole glyph.
    while (end < row.size && row[end].text.isEmpty()) end++
    return end
}

/**
 * Openable URLs in the [rows] of [screen], by row, in column coordinates. A URL wrapped onto the
 * next rows gives a span on each of them, all with the whole URL.
 */
internal fun linkSpansByRow(screen: List<List<TermCell>>, rows: IntRange): Map<Int, List<TextLinkSpan>> {
    val first = rows.first.coerceAtLeast(0)
    val last = rows.last.coerceAtMost(screen.lastIndex)
    // A window that is empty or lies wholly off the screen gives no spans.
    if (first > last) return emptyMap()
    val out = HashMap<Int, MutableList<TextLinkSpan>>()
    // Start at the head of the wrapped line the window opens in, so a URL cut by the top is whole.
    var r = first
    // Walks up at most MAX_LINK_ROWS - 1 rows while the row above reaches the last column. For a
    // window starting at row 10 with rows 8 and 9 full, scanning starts at row 8.
    while (r > 0 && first - r < MAX_LINK_ROWS - 1 && screen[r - 1].reachesLastColumn()) r--
    while (r <= last) {
        var end = r
        // Extends the logical line downward while each row reaches the last column, capped at
        // MAX_LINK_ROWS rows in total.
        while (end + 1 < screen.size && end - r < MAX_LINK_ROWS - 1 && screen[end].reachesLastColumn()) end++
        scanLine(screen, r, end, first..last, out)
        r = end + 1
    }
    return out
}

/** Adds the links of the wrapped line [from]..[to] that fall on [window] rows to [out]. */
private fun scanLine(
    screen: List<List<TermCell>>,
    from: Int,
    to: Int,
    window: IntRange,
    out: HashMap<Int, MutableList<TextLinkSpan>>,
) {
    // Most lines hold no "://", and the marker scan settles that without building any text.
    val marker = SchemeMarkerScan()
    // A single marker instance is fed every row of the logical line in order.
    if ((from..to).none { marker.accept(screen[it]) }) return
    val builder = RowTextBuilder((from..to).sumOf { screen[it].size }, trackRows = true)
    for (r in from..to) builder.append(screen[r], r)
    // When the builder produces no text, there are no links.
    val text = builder.build() ?: return
    for (match in URL_PATTERN.findAll(text.text)) {
        val uri = trimUrl(match.value)
        // A scheme outside SAFE_SCHEMES, or nothing after "://", means the match is skipped.
        if (!isSafeLink(uri) || uri.substringAfter("://").isEmpty()) continue
        val start = match.range.first
        // Uses the trimmed length, so stripped trailing punctuation is not underlined.
        val endExclusive = start + uri.length
        for (r in from..to) {
            if (r !in window) continue
            // Rows the match does not touch give null and get no span.
            val cols = text.columnsOn(r, start, endExclusive) ?: continue
            out.getOrPut(r) { ArrayList() }.add(TextLinkSpan(cols.first, endAfter(screen[r], cols.last), uri))
        }
    }
}

/**
 * What a Ctrl+click on ([row], [col]) opens: the cell's OSC 8 hyperlink, else a URL detected under
 * it; null off a link or for a scheme that is not safe to open.
 */
internal fun openableLinkAt(screen: List<List<TermCell>>, row: Int, col: Int): String? {
    // A cell off the screen gives null. An OSC 8 hyperlink outside SAFE_SCHEMES also gives null
    // outright, without falling back to detected text.
    val cell = screen.getOrNull(row)?.getOrNull(col) ?: return null
    // The program's own link wins over whatever its text looks like.
    cell.hyperlink?.let { return it.takeIf(::isSafeLink) }
    // Only the clicked row is asked for, but linkSpansByRow still joins the wrapped rows above and
    // below, so a wrapped URL is found whole.
    return linkSpansByRow(screen, row..row)[row]?.firstOrNull { col >= it.start && col < it.endExclusive }?.uri
}

/** The file path under [col] of [line] (absolute, `~/`, `./` or `../`), with the path as its uri. */
internal fun filePathSpanAt(line: List<TermCell>, col: Int): TextLinkSpan? {
    val text = RowTextBuilder(line.size, trackRows = false).apply { append(line, 0) }.build() ?: return null
    for (match in PATH_PATTERN.findAll(text.text)) {
        // Trailing dots are dropped, so "see ./build." yields "./build".
        val path = match.value.trimEnd('.')
        if (!isPlausiblePath(path)) continue
        val start = text.column(match.range.first)
        // The end is one past the path's last character, widened past the right half of a wide
        // character.
        val end = endAfter(line, text.column(match.range.first + path.length - 1))
        // The first path whose span covers col is returned.
        if (col in start until end) return TextLinkSpan(start, end, path)
    }
    return null
}

/**
 * The selected [text] as a path to open, trimmed, or null when it is not one: more than one line,
 * blanks inside, or not an absolute, `~/`, `./` or `../` path.
 */
internal fun filePathFromSelection(text: String?): String? {
    val path = text?.trim() ?: return null
    // Blanks or control characters mean more than one word or line. A "://" keeps URLs out of the
    // path route.
    if (path.any { it.isWhitespace() || it.isISOControl() } || path.contains("://")) return null
    val rooted = path.startsWith("/") || path.startsWith("~/") || path.startsWith("./") || path.startsWith("../")
    // "/" alone is rooted but fails isPlausiblePath, so it gives null.
    return path.takeIf { rooted && isPlausiblePath(it) }
}

/** A path names something past its prefix: "/", "//" or "./" alone do not. */
private fun isPlausiblePath(path: String): Boolean = path.any { it != '/' && it != '.' && it != '~' }
