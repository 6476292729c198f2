package app.garrinor.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.ui.theme.Garrinor

/**
 * Pill/chip button — the small rounded action chip: a 6dp rounded clip, a fill,
 * a 1dp border, 12dp horizontal padding and a `Txt` label.
 *
 * Two tints:
 *  - **ghost** (default, `filled=false`): transparent fill, `cyan14` border, the
 *    caller's [color] as the label.
 *  - **filled** (`filled=true`): a [color] 16 % fill (or `overlaySoft` when
 *    disabled), a [color] 50 % border (or `line` when disabled), label in
 *    [color] (or `faint`).
 *
 * [label]/[icon] go through `Txt`/`Sym`. Clip-before-background so the fill and
 * border share the rounded path.
 *
 * Disabled (filled) = `faint` label + `overlaySoft` fill + `line` border + no
 * click. Disabled (ghost) = `faint` label + the `cyan14` border, no click.
 *
 * @param label The chip text.
 * @param color Caller-supplied tint.
 * @param onClick The chip tap action.
 * @param enabled When false the chip is dimmed and inert.
 * @param filled When true renders the filled variant; when false the
 *   ghost/outline variant.
 * @param size The label glyph size.
 * @param weight The label font weight.
 * @param verticalPadding The vertical padding inside the border (6dp default).
 * @param icon An optional leading [Sym] glyph code, rendered at [size] in the
 *   chip's foreground colour alongside the label in a `Row` spaced 5dp; `null`
 *   (default) keeps the label-only chip.
 */
@Composable
fun ChipButton(
    label: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    filled: Boolean = false,
    size: TextUnit = 11.5.sp,
    weight: FontWeight? = FontWeight.Normal,
    verticalPadding: Dp = 6.dp,
    icon: String? = null,
) {
    // Clip and border share this one shape, so the border traces the clipped edge.
    val shape = RoundedCornerShape(6.dp)
    val background = if (filled) {
        // copy() replaces the alpha rather than scaling it, so the fill is 16 % alpha even if the
        // caller's colour is already translucent.
        if (enabled) color.copy(alpha = 0.16f) else Garrinor.colors.overlaySoft
    } else {
        Color.Transparent
    }
    // The ghost (unfilled) border is `cyan14`; the filled chip keeps `line` when
    // disabled.
    val border = if (filled) {
        if (enabled) color.copy(alpha = 0.5f) else Garrinor.colors.line
    } else {
        Garrinor.colors.cyan14
    }
    // One foreground colour serves the label and the icon, so both dim together when disabled.
    val foreground = if (enabled) color else Garrinor.colors.faint
    // Modifier order matters: clip first so the fill and the click ripple stay inside the rounded
    // corners. The border is drawn after the fill, so it sits on top of it. Padding comes after
    // clickable, so the padded area is also tappable.
    Box(
        modifier = modifier
            .clip(shape)
            .background(background)
            .border(1.dp, border, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = verticalPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Only null selects the label-only form; any non-null icon string takes the Row path with
        // its 5dp gap.
        if (icon == null) {
            Txt(label, fontSize = size, fontWeight = weight, color = foreground)
        } else {
            // The leading-icon form: a `Sym` glyph + label in one `Row`, both
            // coloured with the chip's `foreground`.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Sym(icon, size = size, color = foreground)
                Txt(label, fontSize = size, fontWeight = weight, color = foreground)
            }
        }
    }
}
