package app.garrinor.ui.snippet

import androidx.compose.runtime.Immutable

/**
 * One category section: a heading followed by its snippets.
 */
@Immutable
data class SnippetCategory(val name: String, val snippets: List<SnippetEntry>)
