package app.garrinor.ui.terminal

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import app.garrinor.shared.terminal.TermCell
import app.garrinor.shared.terminal.TerminalMatch
import app.garrinor.shared.terminal.TerminalSelection
import app.garrinor.shared.terminal.highlight.applyTo

private fun drawTerminalContent(
    scroll: ScrollState,
    metrics: TerminalMetrics,
    screen: List<List<TermCell>>,
    palette: Map<Int, Color>,
    termTheme: TerminalTheme,
    sel: TerminalSelection?,
    selectionBg: Color,
    hitsByRow: Map<Int, List<TerminalMatch>>,
    highlightByRow: Map<Int, RowHighlight>,
    glyphRunCache: HashMap<Int, Pair<RowHighlight?, List<GlyphRun>>>,
    glyphStyleCache: HashMap<TermStyle, Array<TextStyle?>>,
    textStyle: TextStyle,
    measurer: TextMeasurer,
    underlineEffects: UnderlineEffects,
    linksByRow: Map<Int, List<TextLinkSpan>>,
    currentHit: TerminalMatch?,
    hoveredPath: MutableState<HoveredPath?>,
    canvas: DrawScope,
) {
    val scrollPx = scroll.value
    val cw = metrics.cellWidth; val chh = metrics.cellHeight
    // Draw only the rows visible at the current scroll offset.
    val drawWindow = visibleRowWindow(scrollPx, canvas.size.height, chh, screen.size)
    for (r in drawWindow) {
        // Rows are laid out in content coordinates and shifted up by the scroll offset. For
        // example, row 10 with a cell height of 20 at scroll 150 draws at y = 50.
        val top = r * chh - scrollPx; val row = screen[r]
        // Paint background runs.
        var c = 0
        while (c < row.size) {
            val bg = cellBgColor(row[c].style, palette, termTheme)
            if (bg == null) { c++; continue }
            // Adjacent cells with the same background become one rect. A run that reaches the row
            // end is stretched to the canvas width, so the right margin past the last column takes
            // that color too.
            val s = c
            c++
            while (c < row.size && cellBgColor(row[c].style, palette, termTheme) == bg) c++
            canvas.drawRect(bg, Offset(s * cw, top), Size(((if (c >= row.size) canvas.size.width else c * cw) - s * cw), chh))
        }
        // Selection tint, drawn between the background runs and the glyphs.
        if (sel != null && !sel.isEmpty) {
            var k = 0
            while (k < row.size) {
                if (sel.contains(r, k)) {
                    val s = k
                    while (k < row.size && sel.contains(r, k)) k++
                    canvas.drawRect(selectionBg, Offset(s * cw, top), Size((k - s) * cw, chh))
                } else k++
            }
        }
        // Search hits; the current hit is painted with the stronger color.
        hitsByRow[r]?.forEach { hit ->
            canvas.drawRect(
                color = if (hit == currentHit) termTheme.searchCurrentMatch else termTheme.searchMatch,
                topLeft = Offset(hit.startCol * cw, top),
                size = Size((hit.endCol - hit.startCol) * cw, chh),
            )
        }
        // Paint glyphs as colored runs. Blank runs draw no text, and the TextStyle for each
        // style/kind pair is derived once and cached.
        val rowHighlight = highlightByRow[r]
        // Glyph runs are cached per row, stamped with the RowHighlight instance they were
        // derived from; a different instance means the runs are re-derived.
        val runs = run {
            val cached = glyphRunCache[r]
            // The cache hit uses identity (===), so a new RowHighlight that is equal to the old
            // one still re-derives the runs.
            if (cached != null && cached.first === rowHighlight) cached.second
            else {
                // The whole map is dropped once it holds 512 rows, rather than evicting single
                // entries. Row keys from earlier scroll positions would otherwise pile up.
                if (glyphRunCache.size >= 512) glyphRunCache.clear()  // hard cap
                glyphRuns(row, rowHighlight).also { glyphRunCache[r] = rowHighlight to it }
            }
        }
        for (run in runs) {
            val x = run.col * cw
            // Blank runs still reach the underline step below, so underlined spaces stay
            // underlined.
            if (run.text.isNotBlank()) {
                // There is one slot per highlight kind, indexed by ordinal. HIGHLIGHT_KIND_COUNT
                // must cover every kind or this indexing goes out of bounds.
                val byKind = glyphStyleCache.getOrPut(run.style) { arrayOfNulls(HIGHLIGHT_KIND_COUNT) }
                val gstyle = byKind[run.kind.ordinal] ?: toGlyphStyle(
                    applyTo(run.kind, run.style), textStyle, palette, termTheme
                ).also { byKind[run.kind.ordinal] = it }
                drawGlyphText(canvas, measurer, run.text, Offset(x, top), gstyle)
            }
            // SGR underline of the run.
            if (run.style.underline) drawCellUnderline(canvas, run.style, x, top, run.span * cw, chh, palette, underlineEffects, termTheme)
        }
        // OSC-8 hyperlink runs get the link underline; cells for which blocksLinkUnderline
        // holds split the stroke.
        var h = 0
        while (h < row.size) {
            val uri = row[h].hyperlink
            if (uri == null) {
                h++
                continue
            }
            val from = h
            // A run ends where the URI changes, so two different adjacent links get separate
            // underlines.
            while (h < row.size && row[h].hyperlink == uri) h++
            val to = h
            var k = from
            while (k < to) {
                if (blocksLinkUnderline(row[k])) {
                    k++
                    continue
                }
                val runStart = k
                while (k < to && !blocksLinkUnderline(row[k])) k++
                drawCellUnderline(canvas, LINK_UNDERLINE_STYLE, runStart * cw, top, (k - runStart) * cw, chh, palette, underlineEffects, termTheme)
            }
        }
        // Detected links are underlined only on cells that carry no hyperlink.
        for (link in linksByRow[r].orEmpty()) {
            var k = link.start
            while (k < link.endExclusive) {
                if (row[k].hyperlink == null && !blocksLinkUnderline(row[k])) {
                    val runStart = k
                    while (k < link.endExclusive && row[k].hyperlink == null && !blocksLinkUnderline(row[k])) k++
                    drawCellUnderline(canvas, LINK_UNDERLINE_STYLE, runStart * cw, top, (k - runStart) * cw, chh, palette, underlineEffects, termTheme)
                    // k already sits on a blocking cell or the span end, so the k++ below is
                    // skipped.
                    continue
                }
                k++
            }
        }

        val currentHoveredPath = hoveredPath.value
        if (currentHoveredPath != null && currentHoveredPath.row == r) {
            var k = currentHoveredPath.span.start
            // The hovered span is clipped to the row width, so a span past the last column stops
            // at the row end.
            while (k < currentHoveredPath.span.endExclusive && k < row.size) {
                if (blocksLinkUnderline(row[k])) {
                    k++
                    continue
                }
                val runStart = k
                while (k < currentHoveredPath.span.endExclusive && k < row.size && !blocksLinkUnderline(row[k])) k++
                drawCellUnderline(canvas, LINK_UNDERLINE_STYLE, runStart * cw, top, (k - runStart) * cw, chh, palette, underlineEffects, termTheme)
            }
        }

    }
}

private fun onFocusChanged(
    hasFocus: MutableState<Boolean>,
    state: TerminalScreenState,
    it: FocusState,
) {
    // The local flag is set before the state is notified.
    hasFocus.value = it.isFocused
    state.notifyFocus(it.isFocused)
}

private fun onLayoutChanged(
    layoutCoords: MutableState<LayoutCoordinates?>,
    it: LayoutCoordinates,
) {
    layoutCoords.value = it
}
