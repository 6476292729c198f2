package app.garrinor.ui.design

import androidx.compose.runtime.Immutable

/**
 * A named group of items: the header name and the items it holds.
 */
@Immutable
data class Folder<T>(
    val name: String,
    val items: List<T>,
)
