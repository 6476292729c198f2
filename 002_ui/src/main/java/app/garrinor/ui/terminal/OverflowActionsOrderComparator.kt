/*
 * Orders actions by TOOLBAR_ROW_ORDER position; unlisted actions (index -1) sort first.
 */
package app.garrinor.ui.terminal

private class OverflowActionsOrderComparator : Comparator<ToolbarAction> {
  override fun compare(a: ToolbarAction, b: ToolbarAction): Int =
    TOOLBAR_ROW_ORDER.indexOf(a).compareTo(TOOLBAR_ROW_ORDER.indexOf(b))
}
