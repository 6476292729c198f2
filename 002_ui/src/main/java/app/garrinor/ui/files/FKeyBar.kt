/*
 * Draws a full-width bar of function-key buttons from a list of key definitions and reports taps
 * by key number. FKeyBar lays out the row and FKeyCell draws each button. A disabled definition
 * both blocks clicks and dims its text, and an unfinished one gets a trailing asterisk.
 */
package app.garrinor.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.ui.design.Txt
import app.garrinor.ui.theme.Garrinor

import org.jetbrains.compose.resources.stringResource

/**
 * Each cell takes an equal share of the width through weight(1f), so four keys each get a quarter;
 * an empty list leaves only the padded background strip.
 */
@Composable
fun FKeyBar(
    keys: List<FKeyDef>,
    onKey: (Int) -> Unit,
    mono: FontFamily,
) {
    Row(
        Modifier.fillMaxWidth().background(Garrinor.colors.surface2).padding(horizontal = 6.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (k in keys) {
            // The lambda captures k, so a tap reports that cell's own number n rather than its
            // position in the list.
            FKeyCell(
                def = k,
                mono = mono,
                onClick = { onKey(k.n) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun FKeyCell(
    def: FKeyDef,
    mono: FontFamily,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Remembered so the same interaction source survives recomposition; with indication set to
    // null, a press shows no ripple or highlight.
    val interaction = remember { MutableInteractionSource() }
    val c = Garrinor.colors
    // Clip comes before background, so the panel fill is drawn with the rounded corners; enabled =
    // def.enabled stops taps on disabled keys.
    Row(
        modifier
            .clip(RoundedCornerShape(4.dp))
            .background(c.panel)
            .clickable(interactionSource = interaction, indication = null, enabled = def.enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The key number gets an F prefix, so n = 3 shows F3; this text and the label both switch
        // to the faint colour when the key is disabled.
        Txt(
            text = "F${def.n}",
            color = if (def.enabled) c.cyanBright else c.faint,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = mono,
        )
        Txt(
            text = stringResource(def.label),
            color = if (def.enabled) c.text else c.faint,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Shown only when done is false, and it does not change whether the key can be clicked.
        if (!def.done) Txt("*", color = c.sunset, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
