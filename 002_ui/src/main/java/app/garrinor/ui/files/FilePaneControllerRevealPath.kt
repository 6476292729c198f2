package app.garrinor.ui.files

/**
 * Open the pane on `target`: a directory target is entered; anything else is revealed under the
 * cursor in its parent directory. If the parent cannot be listed either, the failure of the direct
 * listing is set as the pane state.
 */
public suspend fun FilePaneController.revealPath(target: String) {
    val trimmed = target.trim()
    if (trimmed.isEmpty()) return
    // Home-relative spellings (`~`, `~/p`) expand from the directory the server resolves `.` to.
    val input =
        when {
            // A bare `~` is the home directory itself, with no child appended.
            trimmed == "~" -> browser.realpath(".")
            trimmed.startsWith("~/") -> childPath(browser.realpath("."), trimmed.removePrefix("~/"))
            else -> trimmed
        }
    val requested = if (isAbsolutePathInput(input)) input else childPath(path, input)
    val realTarget = browser.realpath(collapseDotSegments(requested))
    // A directory target lists here; a file target fails and falls through to its parent.
    val asDirectory = loadState(realTarget)
    if (asDirectory is FilePaneState.Loaded) {
        commit(realTarget, asDirectory)
        return
    }
    val parent = parentPath(realTarget)
    val inParent = loadState(parent)
    if (inParent !is FilePaneState.Loaded) {
        // The direct listing's failure is reported, so the error concerns the requested path, not
        // its parent.
        setState(asDirectory)
        return
    }
    commit(parent, inParent)
    // When the target is not among the parent's entries, the cursor is left as `commit` set it.
    loadedEntries()
        .firstOrNull { it.path == realTarget }
        ?.let(::setCursor)
}
