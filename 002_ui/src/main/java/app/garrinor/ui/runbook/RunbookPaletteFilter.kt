/*
 * Pure helpers behind the runbook palette's chips and list. filterRunbooks narrows entries by chip
 * and search text. groupRunbooksByCategory turns the result into sections, and runbookGroupChips
 * derives the chip keys from the same categories. runbookGroupChipLabel turns a chip key into
 * display text. A category is the trimmed group, and "" means ungrouped, so "" is itself a chip
 * key that selects the ungrouped runbooks.
 */
package app.garrinor.ui.runbook

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

import app.garrinor.shared.runbook.Runbook
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.lib_group_all
import app.garrinor.ui.generated.resources.lib_group_ungrouped

/** The chip that filters nothing; the palette compares against this literal. */
private const val ALL_CHIP = "All"

/** The category a runbook is filed under; "" for none. */
private val Runbook.category: String get() = group?.trim().orEmpty()

/** The runbooks under [chip] ("All" for every one) whose label, description, tags or group hold [query]. */
internal fun filterRunbooks(list: List<RunbookEntry>, chip: String, query: String): List<RunbookEntry> {
    // The query is trimmed, and a blank query keeps every runbook the chip allows; " db " matches
    // a label "Prod DB" because every test ignores case.
    val q = query.trim()
    return list.filter { entry ->
        val runbook = entry.runbook
        (chip == ALL_CHIP || runbook.category == chip) && (
            q.isEmpty() ||
                runbook.label.contains(q, ignoreCase = true) ||
                runbook.description.contains(q, ignoreCase = true) ||
                runbook.category.contains(q, ignoreCase = true) ||
                runbook.tags.any { it.contains(q, ignoreCase = true) }
            )
    }
}

/** [list] by category, named ones in name order and the ungrouped ("") last. */
internal fun groupRunbooksByCategory(list: List<RunbookEntry>): List<RunbookCategory> =
    list.groupBy { it.runbook.category }
        .map { (name, runbooks) -> RunbookCategory(name, runbooks) }
        .sortedWith(compareBy({ it.name.isEmpty() }, { it.name.lowercase() }))

/** Whether any runbook in [list] is filed under a category. */
internal fun hasRunbookCategories(list: List<RunbookEntry>): Boolean = list.any { it.runbook.category.isNotEmpty() }

/** "All", then one chip a category; a category named "All" has no chip of its own. */
internal fun runbookGroupChips(list: List<RunbookEntry>): List<String> =
    listOf(ALL_CHIP) + groupRunbooksByCategory(list).map { it.name }.filter { it != ALL_CHIP }

/**
 * Maps a chip key to its caption: the no-filter key and "" get localized names, and any other key
 * is a category name shown through untrustedLabel.
 */
@Composable
internal fun runbookGroupChipLabel(key: String): String = when (key) {
    ALL_CHIP -> stringResource(Res.string.lib_group_all)
    "" -> stringResource(Res.string.lib_group_ungrouped)
    else -> untrustedLabel(key)
}
