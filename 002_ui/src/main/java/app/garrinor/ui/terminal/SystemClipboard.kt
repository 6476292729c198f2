package app.garrinor.ui.terminal

/**
 * Text access to the system clipboard.
 */
interface SystemClipboard {
  /** Current clipboard text, or null when there is none. */
  suspend fun read(): String?

  /** Replaces the clipboard with [text]. */
  suspend fun write(text: String)
}
