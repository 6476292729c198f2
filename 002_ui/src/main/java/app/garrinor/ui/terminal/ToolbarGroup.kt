package app.garrinor.ui.terminal

/**
 * Action groups. Decide where an action lives.
 */
enum class ToolbarGroup {
    /** Workspace actions: file manager, resource monitor. */
    Workspace,

    /** Session actions: recording, share, runbook, snippets. */
    Session,

    /** Global actions that work without a live session: play. */
    Global,
}
