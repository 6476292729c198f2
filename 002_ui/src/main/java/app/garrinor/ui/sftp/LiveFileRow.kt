package app.garrinor.ui.sftp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.theme.Garrinor

/**
 * One entry of a file pane: icon, name and the [columns] that are not null. A press moves the
 * cursor, two quick presses open it, a secondary-button drag draws a [rubberBand].
 */
@Composable
internal fun LiveFileRow(
    icon: String,
    iconColor: Color,
    name: String,
    columns: FileRowColumns,
    selected: Boolean,
    isCursor: Boolean,
    active: Boolean,
    mono: FontFamily,
    onPress: () -> Unit,
    onDoubleClick: () -> Unit,
    isDirectory: Boolean,
    rubberBand: RowRubberBand,
) {
    val c = Garrinor.colors
    val lastDown = remember { Ref.LongRef().apply { element = Long.MIN_VALUE / 2 } }
    val press = rememberUpdatedState(onPress)
    val double = rememberUpdatedState(onDoubleClick)
    // The gesture keeps the band it began with; a fresh one each recomposition would restart it.
    val band = rememberUpdatedState(rubberBand)
    Row(
        Modifier
            .fillMaxWidth()
            .background(
                when {
                    isCursor && active -> c.cyan14
                    isCursor -> c.cyan08
                    else -> Color.Transparent
                },
            )
            .pointerInput(Unit) { awaitPointerEventScope { awaitFilePress(lastDown, press, double) } }
            .pointerInput(Unit) { awaitPointerEventScope { awaitRubberBand(band.value) } }
            .semantics { this.selected = selected }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym(icon, 15.sp, iconColor)
        Txt(
            name,
            Modifier.weight(1f),
            color = if (selected) c.amber else if (isCursor) c.textBright else c.text,
            fontSize = 12.5.sp,
            fontWeight = if (isDirectory || selected) FontWeight.Medium else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        columns.permissions?.let { Txt(it, Modifier.width(84.dp), c.dim, 11.sp, fontFamily = mono, maxLines = 1) }
        columns.modified?.let { Txt(it, Modifier.width(96.dp), c.dim, 11.sp, fontFamily = mono, maxLines = 1) }
        columns.size?.let { Txt(it, Modifier.width(64.dp), c.dim, 11.sp, fontFamily = mono, maxLines = 1) }
    }
}
