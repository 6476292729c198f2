package app.garrinor.ui.snippet

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.lib_group_all
import app.garrinor.ui.generated.resources.lib_group_ungrouped

/** The chip that filters nothing; the sheets compare against this literal. */
private const val ALL_CHIP = "All"

/** The category a snippet is filed under; "" for none. */
private val Snippet.category: String get() = group?.trim().orEmpty()

/** The snippets under [chip] ("All" for every one) whose title, command or group hold [query]. */
fun filterSnippets(list: List<SnippetEntry>, chip: String, query: String): List<SnippetEntry> {
    val q = query.trim()
    return list.filter { entry ->
        val snippet = entry.snippet
        (chip == ALL_CHIP || snippet.category == chip) && (
            q.isEmpty() ||
                snippet.title.contains(q, ignoreCase = true) ||
                snippet.command.contains(q, ignoreCase = true) ||
                snippet.category.contains(q, ignoreCase = true)
            )
    }
}

/** [list] by category, named ones in name order and the ungrouped ("") last. */
fun groupSnippetsByCategory(list: List<SnippetEntry>): List<SnippetCategory> =
    list.groupBy { it.snippet.category }
        .map { (name, snippets) -> SnippetCategory(name, snippets) }
        .sortedWith(compareBy({ it.name.isEmpty() }, { it.name.lowercase() }))

/** Whether any snippet in [list] is filed under a category. */
fun hasCategories(list: List<SnippetEntry>): Boolean = list.any { it.snippet.category.isNotEmpty() }

/** "All", then one chip a category; a category named "All" has no chip of its own. */
fun snippetGroupChips(list: List<SnippetEntry>): List<String> =
    listOf(ALL_CHIP) + groupSnippetsByCategory(list).map { it.name }.filter { it != ALL_CHIP }

@Composable
fun snippetGroupChipLabel(key: String): String = when (key) {
    ALL_CHIP -> stringResource(Res.string.lib_group_all)
    "" -> stringResource(Res.string.lib_group_ungrouped)
    else -> untrustedLabel(key)
}
