/*
 * Floating menus and pickers: a framed panel and its entries, a dropdown anchored below any
 * composable, a select field built on that dropdown, and a scrolling chip row. AnchoredDropdown
 * measures its anchor and opens a non-focusable Popup just below it, at the same width.
 * DropdownField supplies a clickable field as the anchor and a MenuPanel of MenuItems as the
 * panel, and keeps the open flag in its own state. Picking an item, clicking outside or toggling
 * the field all go through that one flag.
 */
package app.garrinor.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.garrinor.ui.theme.Garrinor

/** The frame of a floating menu or list. */
@Composable
fun MenuPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    // Clip comes before background, so the fill follows the rounded corners. The border is drawn
    // on the same shape, and the 4dp padding keeps the items off it.
    Column(
        modifier
            .widthIn(min = 160.dp)
            .clip(shape)
            .background(Garrinor.colors.surface2)
            .border(1.dp, Garrinor.colors.lineStrong, shape)
            .padding(4.dp),
        content = content,
    )
}

/** One entry of a [MenuPanel]. */
@Composable
fun MenuItem(label: String, onClick: () -> Unit) {
    // The click ripple is clipped to the rounded shape. The padding comes after clickable, so the
    // whole padded row takes the click.
    Txt(
        label,
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        fontSize = 12.5.sp,
        maxLines = 1,
    )
}

/**
 * [anchor] with a panel dropped below it while [expanded]. [panel] draws the panel, given the
 * anchor's width; with [insetPanel] it sits in a [MenuPanel] frame of that width. The panel doesn't
 * take the focus, so a field in the anchor keeps it; a click outside calls [onDismiss].
 */
@Composable
fun AnchoredDropdown(
    expanded: Boolean,
    onDismiss: () -> Unit,
    insetPanel: Boolean,
    anchor: @Composable () -> Unit,
    panel: @Composable (anchorWidth: Dp) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the anchor's last measured size in pixels. It is zero until the first layout, and each
    // resize recomposes the popup with the new width and offset.
    var anchorSize by remember { mutableStateOf(IntSize.Zero) }
    Box(modifier.onSizeChanged { anchorSize = it }) {
        anchor()
        if (expanded) {
            // Converts the pixel width to dp for the panel; for example, 480px at density 2 gives
            // 240dp, so the panel's edges line up with the anchor's.
            val width = with(LocalDensity.current) { anchorSize.width.toDp() }
            // Offsetting by the anchor's height in pixels puts the popup's top at the anchor's
            // bottom edge. With focusable = false, a text field in the anchor keeps taking typing
            // while the list shows.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, anchorSize.height),
                onDismissRequest = onDismiss,
                properties = PopupProperties(focusable = false),
            ) {
                if (insetPanel) MenuPanel(Modifier.width(width)) { panel(width) } else panel(width)
            }
        }
    }
}

/** A closed field showing the [selected] option; a click lists [options] to pick from. */
@Composable
fun <T> DropdownField(
    selected: T,
    options: List<T>,
    labelFor: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The open flag is local to this field and not hoisted, so callers learn of a choice only
    // through onSelect.
    var open by remember { mutableStateOf(false) }
    AnchoredDropdown(
        expanded = open,
        onDismiss = { open = false },
        insetPanel = true,
        anchor = {
            Row(
                Modifier
                    .fieldFrame()
                    .clickable(role = Role.DropdownList) { open = !open }
                    .fieldName()
                    .padding(horizontal = 11.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Txt(labelFor(selected), Modifier.weight(1f), maxLines = 1)
                Sym(if (open) "expand_less" else "expand_more", 16.sp, Garrinor.colors.faint)
            }
        },
        panel = {
            options.forEach { option ->
                MenuItem(labelFor(option)) {
                    // The panel is closed before the callback runs, so the list is already closing
                    // when the caller reacts to the choice.
                    open = false
                    onSelect(option)
                }
            }
        },
        modifier = modifier,
    )
}

/** A scrolling row of filter chips; the [active] one is filled, a click selects another. */
@Composable
fun <K> FilterChipRow(
    chips: List<K>,
    active: K,
    onSelect: (K) -> Unit,
    modifier: Modifier = Modifier,
    labelFor: @Composable (K) -> String,
) {
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        chips.forEach { chip ->
            val on = chip == active
            ChipButton(
                labelFor(chip),
                if (on) Garrinor.colors.cyanBright else Garrinor.colors.dim,
                { onSelect(chip) },
                filled = on,
                verticalPadding = 4.dp,
            )
        }
    }
}
