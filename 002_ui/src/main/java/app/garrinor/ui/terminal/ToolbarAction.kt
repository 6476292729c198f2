package app.garrinor.ui.terminal

/**
 * Actions reachable through the pane toolbar and the tool dock.
 *
 * Each action lives in a [ToolbarGroup] that decides where it appears. [ToolbarGroup.Global]
 * actions (play) work with no live session; the rest carry [needsSession].
 */
enum class ToolbarAction(
    /** The group that decides where the action lives. */
    val group: ToolbarGroup,
    /** Whether the action only works against a live session. */
    val needsSession: Boolean,
) {
    // Global group.
    Play(ToolbarGroup.Global, needsSession = false),
    // Session group.
    Record(ToolbarGroup.Session, needsSession = true),
    Share(ToolbarGroup.Session, needsSession = true),
    Runbook(ToolbarGroup.Session, needsSession = true),
    Snippets(ToolbarGroup.Session, needsSession = true),
    // Workspace group.
    Monitor(ToolbarGroup.Workspace, needsSession = true),
    Files(ToolbarGroup.Workspace, needsSession = true),
}
