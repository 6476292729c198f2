/*
 * Draws a filterable list of models for the key form. The menu keeps its own search text and
 * filters the given models against it, ignoring case. It orders the hits with favourites first
 * while keeping the given order within each part. The rows come from modelPickerItems, which also
 * receives the trimmed query and the select and star callbacks.
 */
package app.garrinor.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.Txt
import app.garrinor.ui.theme.Garrinor

/** The touch target of a model row's star. */
internal val ICON_TARGET: Dp = 32.dp

/**
 * The fetched models, favourites first, under a search field; [query] (the model field's text)
 * marks the current pick. Shows [emptyText] when nothing matches.
 */
@Composable
fun ModelPickerMenu(
    modifier: Modifier = Modifier,
    models: List<String>,
    query: String,
    favorites: Set<String>,
    onToggleFavorite: (String) -> Unit,
    onSelect: (String) -> Unit,
    emptyText: String,
    searchPlaceholder: String,
    maxHeight: Dp,
) {
    val colors = Garrinor.colors
    // The search starts empty each time the menu enters the composition.
    var search by remember { mutableStateOf("") }
    // Recomputed only when the models, favourites or search change. The search is trimmed, and an
    // empty one matches every model. Example: models [x-large, y-small, z-mini], favourites
    // {z-mini} and a search of spaces give [z-mini, x-large, y-small].
    val shown = remember(models, favorites, search) {
        val hits = models.filter { it.contains(search.trim(), ignoreCase = true) }
        hits.filter { it in favorites } + hits.filterNot { it in favorites }
    }
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier
            .clip(shape)
            .background(colors.surface2)
            .border(1.dp, colors.line, shape)
            .padding(vertical = 6.dp),
    ) {
        ModalTextField(
            value = search,
            onValueChange = { search = it },
            placeholder = searchPlaceholder,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            leadingIcon = "search",
        )
        // The empty text covers both an empty model list and a search with no hits.
        if (shown.isEmpty()) {
            Txt(emptyText, Modifier.padding(horizontal = 12.dp, vertical = 10.dp), color = colors.faint, fontSize = 12.sp)
        } else {
            // heightIn caps the list at maxHeight, so a long list scrolls inside the menu instead
            // of stretching it.
            LazyColumn(Modifier.heightIn(max = maxHeight).padding(top = 4.dp)) {
                modelPickerItems(shown, favorites, query.trim(), onToggleFavorite, onSelect)
            }
        }
    }
}
