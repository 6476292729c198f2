package app.garrinor.ui.terminal

/**
 * The two selection endpoints a drag handle can track.
 */
internal enum class SelectionHandle {
  /**
   * Declaration order gives START ordinal 0 and END ordinal 1.
   */
  START,
  END,
}
