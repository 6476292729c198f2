package app.garrinor.ui.files

/**
 * Create `name` inside `dir`, reload the listing and move the cursor onto the new entry when it is
 * listed.
 */
public suspend fun FilePaneController.mkdir(dir: String, name: String) {
    val created = childPath(dir, name)
    browser.mkdir(created)
    reload()
    // Leave the pane alone if it moved to another directory meanwhile, and clear a name filter
    // that hides the folder that was just created.
    if (path != dir) return
    // Checked after `reload()` so the filter is cleared only when it actually hides the new entry.
    if (nameFilter.isNotEmpty() && loadedEntries().none { it.path == created }) nameFilter = ""
    // If the entry is still not listed, the cursor is left where it was.
    loadedEntries().firstOrNull { it.path == created }?.let(::setCursor)
}
