/*
 * Text primitives of the design. Each draws through BasicText with a face read from LocalFonts, so
 * every one of them needs that local provided. Txt is the general case, and Sym renders icons by
 * ligature in the symbols face. CommandLine is a one-line mono Txt, and CommandQuote is a clamped
 * mono block that reports whether it overflowed.
 */
package app.garrinor.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.theme.Garrinor

/**
 * The one text primitive: [text] in the UI face ([LocalFonts]`.ui`) unless [fontFamily] says
 * otherwise, in the palette's body colour unless [color] does.
 */
@Composable
fun Txt(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Garrinor.colors.text,
    fontSize: TextUnit = 13.sp,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textDirection: TextDirection = TextDirection.Unspecified,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) {
    // Only fontFamily falls back, to the UI face, when not given; a null fontWeight resolves to
    // the family's Normal weight.
    BasicText(
        text,
        modifier,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontFamily = fontFamily ?: LocalFonts.current.ui,
            letterSpacing = letterSpacing,
            lineHeight = lineHeight,
            textDirection = textDirection,
        ),
        onTextLayout = onTextLayout,
        overflow = overflow,
        maxLines = maxLines,
    )
}

/**
 * A Material Symbols icon: [name] is the symbol's ligature ("close", "dns", …) drawn in the
 * symbols face. Screen readers hear [altText], or nothing when it is null.
 */
@Composable
fun Sym(
    name: String,
    size: TextUnit = 18.sp,
    color: Color = Garrinor.colors.dim,
    modifier: Modifier = Modifier,
    altText: String? = null,
) {
    // lineHeight equals the font size, so the icon box is no taller than the glyph. maxLines 1
    // keeps the ligature name on one line, where it can form.
    BasicText(
        name,
        // The ligature's letters are not words for a screen reader.
        modifier.clearAndSetSemantics { altText?.let { contentDescription = it } },
        style = TextStyle(
            color = color,
            fontSize = size,
            lineHeight = size,
            fontFamily = LocalFonts.current.symbols,
        ),
        maxLines = 1,
    )
}

/** A shell command on one line in the mono face, cut with an ellipsis. */
@Composable
fun CommandLine(
    text: String,
    color: Color = Garrinor.colors.text,
    fontSize: TextUnit = 12.sp,
) {
    // With a single line and Ellipsis, a command wider than the space ends in an ellipsis instead
    // of wrapping.
    Txt(
        text,
        color = color,
        fontSize = fontSize,
        fontFamily = LocalFonts.current.mono,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A proposed command, quoted in the mono face on a soft plate, at most [maxLines] lines.
 * [onFitsChanged] hears after each layout whether all of it is shown.
 */
@Composable
fun CommandQuote(
    text: String,
    maxLines: Int,
    modifier: Modifier = Modifier,
    color: Color = Garrinor.colors.text,
    softWrap: Boolean = true,
    onFitsChanged: (Boolean) -> Unit = {},
) {
    // Background comes before padding, so the plate also covers the padding. The fit callback
    // fires after every layout, not only on change, so callers can see the same value again. For
    // example, with maxLines 2, a command that needs three lines reports false.
    BasicText(
        text,
        modifier
            .background(Garrinor.colors.overlaySoft, RoundedCornerShape(5.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        style = TextStyle(color = color, fontSize = 12.sp, fontFamily = LocalFonts.current.mono),
        onTextLayout = { onFitsChanged(!it.hasVisualOverflow) },
        overflow = TextOverflow.Ellipsis,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}
