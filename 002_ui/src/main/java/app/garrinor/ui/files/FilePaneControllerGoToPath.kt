package app.garrinor.ui.files

/**
 * Navigate to a typed path, resolved against the current directory unless it is absolute. A
 * listing that fails to load is set as the pane state.
 */
public suspend fun FilePaneController.goToPath(target: String) {
    val trimmed = target.trim()
    // Blank input leaves the pane untouched.
    if (trimmed.isEmpty()) return
    val input = if (isAbsolutePathInput(trimmed)) trimmed else childPath(path, trimmed)
    val requested = collapseDotSegments(input)
    val realPath = browser.realpath(requested)
    val next = loadState(realPath)
    // Only a loaded listing is committed with `realPath`; a failure is just shown as the state.
    if (next is FilePaneState.Loaded) commit(realPath, next) else setState(next)
}
