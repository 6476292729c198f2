/*
 * Supplies two building blocks for the remote desktop's flyouts, a checkable row and a small
 * outlined button, which share the theme colours and a common side padding so that rows line up.
 */
package app.garrinor.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.theme.Garrinor

/** Side padding of a row in the remote desktop's flyouts. */
internal val ROW_PADDING = 12.dp

/** A flyout row with a check mark when [checked]; the whole row toggles. */
@Composable
internal fun CheckRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    // toggleable makes the whole row one checkbox for clicks and accessibility; it ignores the new
    // value it is offered and calls onToggle, so the caller flips its own state.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = { onToggle() })
            .padding(horizontal = ROW_PADDING, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym(if (checked) "check_box" else "check_box_outline_blank", 16.sp, if (checked) Garrinor.colors.cyan else Garrinor.colors.dim)
        Txt(label, fontSize = 12.sp)
    }
}

/** A small outlined button for flyouts. */
@Composable
internal fun SmallButton(label: String, onClick: () -> Unit) {
    // Clip comes before background and clickable so that the fill and the press ripple follow the
    // rounded shape, and the inner padding comes after clickable so that it is part of the hit
    // area.
    val shape = RoundedCornerShape(5.dp)
    Txt(
        label,
        Modifier
            .clip(shape)
            .background(Garrinor.colors.surface2)
            .border(1.dp, Garrinor.colors.lineStrong, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        fontSize = 11.5.sp,
        maxLines = 1,
    )
}
