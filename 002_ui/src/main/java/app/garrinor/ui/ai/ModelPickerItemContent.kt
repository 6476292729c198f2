/*
 * Emits one lazy-list row per model string, pairing a favourite star toggle with a selectable
 * model name. The caller owns the favourite set and the current selection; rows only read them and
 * report taps through the two callbacks, passing the model string. Small private factories build
 * the semantics block and click lambdas, which each row remembers, keyed on their inputs, so
 * recomposition can reuse them.
 */
package app.garrinor.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.settings_ai_favorite_model
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** One row per model: a favourite star toggle followed by the selectable model name. */
internal fun LazyListScope.modelPickerItems(
    models: List<String>,
    favorites: Set<String>,
    selected: String,
    onToggleFavorite: (String) -> Unit,
    onSelect: (String) -> Unit,
) {
    // No key is given, so rows are identified by position; a duplicated string gives duplicate
    // rows that share star and selection state, since both are looked up by value.
    items(models) { m ->
        val starred = favorites.contains(m)
        // The model name is formatted into the label so that a screen reader announces which model
        // the star belongs to.
        val starLabel = stringResource(Res.string.settings_ai_favorite_model, m)
        val isSelected = m == selected
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Keyed on the label, so the semantics block is rebuilt only when the formatted text
            // changes.
            val starProperties = remember(starLabel) { starLabelProperties(starLabel) }
            // toggleable supplies the new checked value, but the handler drops it and reports only
            // the model, so the caller decides how to flip membership.
            val toggleAction = remember(onToggleFavorite, m) { toggleFavoriteHandler(onToggleFavorite, m) }
            Box(
                modifier = Modifier
                    .size(ICON_TARGET)
                    .clip(RoundedCornerShape(6.dp))
                    .semantics(properties = starProperties)
                    .toggleable(value = starred, role = Role.Checkbox, onValueChange = toggleAction),
                contentAlignment = Alignment.Center,
            ) {
                Sym("star", 13.sp, if (starred) Garrinor.colors.sunset else Garrinor.colors.faint)
            }
            val selectAction = remember(onSelect, m) { selectHandler(onSelect, m) }
            // weight(1f) gives the name all the width the fixed-size star leaves; clipping before
            // selectable rounds the press ripple, and padding after it keeps the padded area
            // clickable.
            Txt(
                m,
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .selectable(selected = isSelected, onClick = selectAction)
                    .padding(horizontal = 4.dp, vertical = 9.dp),
                color = if (isSelected) Garrinor.colors.cyanBright else Garrinor.colors.text,
                fontSize = 12.5.sp,
                fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

private fun starLabelProperties(label: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = label
}

/**
 * The Boolean parameter is required by toggleable's onValueChange signature and is unused.
 */
private fun toggleFavoriteHandler(onToggleFavorite: (String) -> Unit, model: String): (Boolean) -> Unit =
    { onToggleFavorite(model) }

private fun selectHandler(onSelect: (String) -> Unit, model: String): () -> Unit = { onSelect(model) }
