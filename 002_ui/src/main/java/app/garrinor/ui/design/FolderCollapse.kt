package app.garrinor.ui.design

/**
 * Collapse hooks for grouped lists: whether a named group is folded and how to
 * flip it.
 */
interface FolderCollapse {
    /** True when the group [name] is currently folded shut. */
    fun isGroupCollapsed(name: String): Boolean

    /** Flip the group [name] between folded and expanded. */
    fun toggleGroupCollapsed(name: String)

    /** Open the group [name] if folded. A no-op when the group is already expanded; built on
     *  [isGroupCollapsed] + [toggleGroupCollapsed] so an implementation needs only those two. */
    fun expandGroup(name: String) {
        // Check before toggling, because toggling blindly would fold a group that is already open.
        if (isGroupCollapsed(name)) toggleGroupCollapsed(name)
    }

    /** Fold the group [name] if open -- the mirror of [expandGroup]. A no-op when already
     *  folded. */
    fun collapseGroup(name: String) {
        // Same guard as expandGroup, so an already folded group is not reopened.
        if (!isGroupCollapsed(name)) toggleGroupCollapsed(name)
    }
}
