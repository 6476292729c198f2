package app.garrinor.ui.snippet

/** What the snippet panel is showing. */
sealed interface PanelMode {
    /** Creating a snippet that doesn't exist yet. */
    data object New : PanelMode

    /** Running snippets. */
    data object Run : PanelMode

    /** Editing an existing snippet, by id. */
    data class Edit(val id: String) : PanelMode
}
