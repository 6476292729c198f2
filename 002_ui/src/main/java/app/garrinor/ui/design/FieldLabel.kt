/*
 * Draws a small semibold caption in the theme's faint color, letter-spaced, with adjustable space
 * above and below, for labelling a form field.
 */
package app.garrinor.ui.design

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.theme.Garrinor

@Composable
fun FieldLabel(
    text: String,
    top: Dp = 12.dp,
    bottom: Dp = 5.dp,
) {
    // With the defaults, 12dp above and 5dp below, the label sits closer to the content after it
    // than to whatever precedes it.
    Txt(
        text,
        Modifier.padding(top = top, bottom = bottom),
        color = Garrinor.colors.faint,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp,
    )
}
