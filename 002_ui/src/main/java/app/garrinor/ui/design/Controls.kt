/*
 * Small building blocks for the app's own look: rules, an icon button, three button styles and a
 * switch. The three button styles differ only in the colours and weight they hand to one private
 * ButtonFace. Both switch composables draw the same private track, so size, shape and padding stay
 * the same across them. Every colour is read from the Garrinor theme at composition time.
 */
package app.garrinor.ui.design

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.theme.Garrinor

/** A 1 dp horizontal rule across the available width. */
@Composable
fun HLine(modifier: Modifier = Modifier, color: Color = Garrinor.colors.line) {
    // Width comes from the parent and height is fixed at 1 dp; the caller's modifier is applied
    // before both.
    Box(modifier.fillMaxWidth().height(1.dp).background(color))
}

/** A 1 dp vertical rule down the available height. */
@Composable
fun VLine(modifier: Modifier = Modifier, color: Color = Garrinor.colors.line) {
    // The vertical twin of HLine: fills the parent's height at a fixed 1 dp width.
    Box(modifier.fillMaxHeight().width(1.dp).background(color))
}

/**
 * A square icon button of [size] dp showing the symbol [icon]. [tooltip] shows on hover and names
 * the button for screen readers.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun IconBtn(
    icon: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Int = 28,
    glyphSize: TextUnit = 16.sp,
    tint: Color = Garrinor.colors.dim,
    tooltip: String? = null,
    enabled: Boolean = true,
) {
    // Held as a lambda so the same button can be placed bare or inside a TooltipArea.
    val button = @Composable {
        // Clipped before clickable, so the press feedback follows the rounded corners; the tooltip
        // text doubles as the content description for screen readers.
        Box(
            Modifier
                .size(size.dp)
                .clip(RoundedCornerShape(6.dp))
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { tooltip?.let { contentDescription = it } },
            contentAlignment = Alignment.Center,
        ) {
            // A disabled button draws its symbol in the faint colour, whatever tint is passed.
            Sym(icon, glyphSize, if (enabled) tint else Garrinor.colors.faint)
        }
    }
    // Without a tooltip, the caller's modifier goes on a wrapping Box, so it applies the same way
    // as on the TooltipArea in the other branch.
    if (tooltip == null) {
        Box(modifier) { button() }
    } else {
        TooltipArea(
            tooltip = {
                Txt(
                    tooltip,
                    Modifier
                        .clip(RoundedCornerShape(5.dp))
                        .background(Garrinor.colors.surface2)
                        .border(1.dp, Garrinor.colors.lineStrong, RoundedCornerShape(5.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    fontSize = 11.5.sp,
                )
            },
            modifier = modifier,
        ) { button() }
    }
}

/** The main action of a form or dialog: filled with the accent, dimmed and inert when not [enabled]. */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = null,
    enabled: Boolean = true,
) {
    // When disabled, the fill drops to overlaySoft and the label to faint.
    val fill = if (enabled) Garrinor.colors.cyan else Garrinor.colors.overlaySoft
    // When enabled, the border matches the fill and so doesn't show, but the 1 dp it takes keeps
    // this button the same size as the outlined styles.
    ButtonFace(
        label, onClick, modifier, icon, enabled,
        fill = fill,
        border = if (enabled) fill else Garrinor.colors.line,
        content = if (enabled) Garrinor.colors.ink else Garrinor.colors.faint,
        weight = FontWeight.SemiBold,
    )
}

/** A secondary action: outlined in [borderColor], labelled in [color]. */
@Composable
fun GhostButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = null,
    color: Color = Garrinor.colors.text,
    borderColor: Color = Garrinor.colors.lineStrong,
) {
    // Always enabled; the transparent fill leaves only the outline and the label visible.
    ButtonFace(label, onClick, modifier, icon, true, Color.Transparent, borderColor, color, FontWeight.Medium)
}

/** The quiet way out of a dialog: a dim label with no frame. */
@Composable
fun CancelButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Fill and border are both transparent, but the border still takes its 1 dp, so this button
    // lines up with the others.
    ButtonFace(
        label, onClick, modifier, null, true,
        Color.Transparent, Color.Transparent, Garrinor.colors.dim, FontWeight.Medium,
    )
}

@Composable
private fun ButtonFace(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: String?,
    enabled: Boolean,
    fill: Color,
    border: Color,
    content: Color,
    weight: FontWeight,
) {
    // One shape clips, fills and outlines the face, so the three agree at the corners.
    val shape = RoundedCornerShape(7.dp)
    // Padding comes after clickable, so the whole padded face takes clicks; the caller's modifier
    // wraps everything.
    Row(
        modifier
            .clip(shape)
            .background(fill)
            .border(1.dp, border, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Sym(it, 15.sp, content) }
        // maxLines 1 keeps a long label from making the button taller.
        Txt(label, color = content, fontSize = 12.5.sp, fontWeight = weight, maxLines = 1)
    }
}

/** An on/off switch; [onChange] flips the value its owner holds. */
@Composable
fun Toggle(
    checked: Boolean,
    onChange: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // The toggle role and content description go on the track itself, since there is no text
    // beside it to name it.
    ToggleTrack(
        checked,
        modifier
            .toggleable(value = checked, role = Role.Switch, onValueChange = { onChange() })
            .semantics { contentDescription?.let { this.contentDescription = it } },
    )
}

/** A [Toggle] with its [text] beside it; the whole row flips it. */
@Composable
fun ToggleRow(
    text: String,
    checked: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.5.sp,
) {
    // The row, not the track, is toggleable, so a click on the text flips it too; the track gets a
    // plain Modifier, so there is only one click target.
    Row(
        modifier.toggleable(value = checked, role = Role.Switch, onValueChange = { onToggle() }),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToggleTrack(checked, Modifier)
        // The text takes the remaining width, with a line height of 1.4 times the font size for
        // wrapped lines.
        Txt(text, Modifier.weight(1f), fontSize = fontSize, lineHeight = fontSize * 1.4f)
    }
}

@Composable
private fun ToggleTrack(checked: Boolean, modifier: Modifier) {
    // A 34 by 20 dp track with 3 dp padding leaves a slot 14 dp high, exactly the thumb's size;
    // the alignment slides the thumb to the end when checked.
    Box(
        modifier
            .size(34.dp, 20.dp)
            .clip(CircleShape)
            .background(if (checked) Garrinor.colors.cyan else Garrinor.colors.overlaySoft)
            .border(1.dp, if (checked) Garrinor.colors.cyan else Garrinor.colors.lineStrong, CircleShape)
            .padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            Modifier
                .size(14.dp)
                .clip(CircleShape)
                .background(if (checked) Garrinor.colors.white else Garrinor.colors.dim),
        )
    }
}

/** The drop-down arrow beside a combo field: opens or closes its list. */
@Composable
fun ComboArrow(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 16.dp,
    horizontalPadding: Dp = 8.dp,
    verticalPadding: Dp = 8.dp,
) {
    // Converted through the density, so the glyph is drawn at iconSize in dp and doesn't grow with
    // the user's font scale.
    val glyph = with(LocalDensity.current) { iconSize.toSp() }
    // The padding sits inside the clickable area, so the tap target is the arrow plus its padding.
    Box(
        modifier
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        contentAlignment = Alignment.Center,
    ) {
        Sym("expand_more", glyph, Garrinor.colors.dim)
    }
}
