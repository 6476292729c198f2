/*
 * Turns terminal cell styles into Compose paint and draws glyph runs and underlines. A colour is
 * resolved in order: first the OSC 4 palette overrides, then the theme's 16 ANSI colours, then the
 * xterm colour cube and grey ramp. [foregroundOf] and [cellBgColor] apply inverse on top of that.
 * [toGlyphStyle] builds the text style for glyphs, while [drawCellUnderline] draws every underline
 * form itself. [glyphRuns] cuts a row into runs so that each can go to [drawGlyphText] as one
 * string.
 */
package app.garrinor.ui.terminal

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import app.garrinor.shared.terminal.TermCell
import app.garrinor.shared.terminal.TermColor
import app.garrinor.shared.terminal.TermStyle
import app.garrinor.shared.terminal.UnderlineStyle
import app.garrinor.shared.terminal.highlight.HighlightKind
import kotlin.math.ceil

/** Alpha applied to dim (SGR 2) text. */
private const val DIM_ALPHA = 0.6f

/** The underline drawn under links and Ctrl-hovered paths: dotted, so it reads apart from SGR 4. */
internal val LINK_UNDERLINE_STYLE: TermStyle = TermStyle(underlineStyle = UnderlineStyle.Dotted)

/** One cached glyph style per highlight kind, indexed by ordinal. */
internal val HIGHLIGHT_KIND_COUNT: Int = HighlightKind.entries.size

/**
 * Draws [text] on one line from [topLeft]. No wrapping: a run is already cut to the row, and a
 * wrap would push its tail onto the next row.
 */
internal fun DrawScope.drawGlyphText(measurer: TextMeasurer, text: String, topLeft: Offset, style: TextStyle) {
    // Visible overflow lets a glyph that is slightly wider than its cells draw past the run end
    // instead of being cut.
    drawText(measurer, text, topLeft, style, TextOverflow.Visible, softWrap = false, maxLines = 1)
}

/**
 * The colour of [color] in [palette] (OSC 4 overrides) over [theme], or null for the default.
 * 0–15 are the theme's ANSI colours, 16–231 the 6×6×6 cube, 232–255 the grey ramp.
 */
private fun resolveColor(color: TermColor, palette: Map<Int, Color>, theme: TerminalTheme): Color? = when (color) {
    // Default resolves to null so each caller picks the theme foreground or background as fits its
    // role.
    TermColor.Default -> null
    is TermColor.Rgb -> Color(0xFF000000L or (color.rgb.toLong() and 0xFFFFFF))
    is TermColor.Indexed -> palette[color.index] ?: indexedColor(color.index, theme)
}

/**
 * Indexes outside 0..255 give null, as do ANSI slots missing from a theme with fewer than 16
 * colours. Either way the caller falls back to the default colour.
 */
private fun indexedColor(index: Int, theme: TerminalTheme): Color? = when (index) {
    in 0..15 -> theme.ansi.getOrNull(index)
    in 16..231 -> {
        // The offset index packs 36·r + 6·g + b. Index 196 gives i = 180, which is r 5, g 0, b 0,
        // giving (255, 0, 0).
        val i = index - 16
        // xterm's cube levels: 0, then 95 to 255 in steps of 40.
        fun level(v: Int) = if (v == 0) 0 else 55 + 40 * v
        // level maps a component of 1 to 95 and 5 to 255.
        Color(level(i / 36), level(i / 6 % 6), level(i % 6))
    }
    in 232..255 -> {
        // The grey ramp runs in steps of 10, from 8 at index 232 to 238 at index 255.
        val v = 8 + 10 * (index - 232)
        Color(v, v, v)
    }
    else -> null
}

/** The text colour of [style] before dim and hidden: inverse takes the background. */
private fun foregroundOf(style: TermStyle, palette: Map<Int, Color>, theme: TerminalTheme): Color =
    if (style.inverse) resolveColor(style.bg, palette, theme) ?: theme.background
    else resolveColor(style.fg, palette, theme) ?: theme.foreground

/**
 * The background to paint under a cell of [style], or null when it is the theme's own (nothing to
 * paint). Inverse takes the foreground, which is never the default background.
 */
internal fun cellBgColor(style: TermStyle, palette: Map<Int, Color>, theme: TerminalTheme): Color? =
    if (style.inverse) resolveColor(style.fg, palette, theme) ?: theme.foreground
    else resolveColor(style.bg, palette, theme)

/**
 * [base] dressed for [style]: the resolved foreground (dim as alpha, hidden as transparent), bold,
 * italic and strike-through. Underlines are drawn by [drawCellUnderline], in their own styles.
 */
internal fun toGlyphStyle(style: TermStyle, base: TextStyle, palette: Map<Int, Color>, theme: TerminalTheme): TextStyle {
    // Inverse is already applied, so dim and hidden act on the colour actually shown.
    val fg = foregroundOf(style, palette, theme)
    val color = when {
        // Hidden is checked first, so hidden dim text is still fully transparent.
        style.hidden -> Color.Transparent
        // Dim scales the existing alpha, so an opaque colour ends at 0.6 and a translucent one
        // drops further.
        style.dim -> fg.copy(alpha = fg.alpha * DIM_ALPHA)
        else -> fg
    }
    // Copying base keeps its family, size and spacing. Weight, slant and decoration are always
    // set, so a bold or italic base does not carry into plain cells.
    return base.copy(
        color = color,
        fontWeight = if (style.bold) FontWeight.Bold else FontWeight.Normal,
        fontStyle = if (style.italic) FontStyle.Italic else FontStyle.Normal,
        textDecoration = if (style.strike) TextDecoration.LineThrough else TextDecoration.None,
    )
}

/**
 * Draws the underline of [style] under [width] px from [x] on the row at [top]: single, double,
 * curly, dotted or dashed, in the underline colour (SGR 58) or else the text colour.
 */
internal fun drawCellUnderline(
    canvas: DrawScope,
    style: TermStyle,
    x: Float,
    top: Float,
    width: Float,
    cellHeight: Float,
    palette: Map<Int, Color>,
    effects: UnderlineEffects,
    theme: TerminalTheme,
) {
    // Concealed text shows no decoration either.
    if (style.hidden || width <= 0f) return
    // Without an underline colour, the line takes the text colour after inverse, matching the
    // glyphs above it.
    var color = resolveColor(style.underlineColor, palette, theme) ?: foregroundOf(style, palette, theme)
    // Dim fades the underline as it fades the text. Hidden never gets this far.
    if (style.dim) color = color.copy(alpha = color.alpha * DIM_ALPHA)
    // The stroke is a sixteenth of the cell height, never thinner than 1 px. A 32 px cell gives 2
    // px, and a 12 px cell gives 1 px.
    val t = (cellHeight / 16f).coerceAtLeast(1f)
    // Two strokes up from the cell bottom leaves room for the double and curly forms.
    val y = top + cellHeight - 2f * t
    val from = Offset(x, y)
    val to = Offset(x + width, y)
    when (style.underlineStyle) {
        UnderlineStyle.None -> Unit
        // Single and double use solid lines. Dotted and dashed take their path effects from
        // [effects].
        UnderlineStyle.Single -> canvas.drawLine(color, from, to, t)
        UnderlineStyle.Double -> {
            canvas.drawLine(color, Offset(x, y - t), Offset(x + width, y - t), t)
            canvas.drawLine(color, Offset(x, y + t), Offset(x + width, y + t), t)
        }
        UnderlineStyle.Dotted -> canvas.drawLine(color, from, to, t, pathEffect = effects.dotted)
        UnderlineStyle.Dashed -> canvas.drawLine(color, from, to, t, pathEffect = effects.dashed)
        UnderlineStyle.Curly -> {
            // Whole half-waves of about a third of the cell height, stretched to end at the run end.
            val halves = ceil(width / (cellHeight / 3f)).toInt().coerceAtLeast(1)
            val half = width / halves
            val wave = Path().apply {
                moveTo(x, y)
                for (i in 0 until halves) {
                    val sx = x + i * half
                    // A quadratic's peak sits halfway to its control point: amplitude t.
                    val dy = if (i % 2 == 0) -2f * t else 2f * t
                    quadraticTo(sx + half / 2f, y + dy, sx + half, y)
                }
            }
            // The wave is stroked at the same thickness as the straight forms.
            canvas.drawPath(wave, color, style = Stroke(width = t))
        }
    }
}

/**
 * Splits [row] into runs of adjacent cells with one style and one highlight kind, each to be drawn
 * as one string. The right half of a wide character ("") always joins the run of its left half, so
 * [GlyphRun.span] counts both columns.
 */
internal fun glyphRuns(row: List<TermCell>, highlight: RowHighlight?): List<GlyphRun> {
    // The loop needs no empty-row case. An empty row gives no runs.
    val runs = ArrayList<GlyphRun>()
    var c = 0
    while (c < row.size) {
        val start = c
        val style = row[c].style
        // With no highlight, every cell counts as HighlightKind.None, so runs split on style
        // alone.
        val kind = highlight?.kindAt(c) ?: HighlightKind.None
        val text = StringBuilder(row[c].text)
        c++
        while (c < row.size) {
            val cell = row[c]
            // An empty cell is the right half of a wide character. It is joined even if its style
            // or kind differs, so the two halves are never drawn apart.
            val tail = cell.text.isEmpty()
            // A change in style or highlight kind ends the run. The changed cell then starts the
            // next one.
            if (!tail && (cell.style != style || (highlight?.kindAt(c) ?: HighlightKind.None) != kind)) break
            text.append(cell.text)
            c++
        }
        // The span counts columns, not characters. For cells "a", "b", "中", "" with one style,
        // this gives a single run "ab中" with span 4.
        runs.add(GlyphRun(start, text.toString(), c - start, style, kind))
    }
    return runs
}
