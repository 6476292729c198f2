package app.garrinor.ui.ai

import app.garrinor.ui.terminal.SystemClipboard
import java.util.concurrent.CancellationException

/**
 * Writes [text] to the clipboard; a failed write calls [onRefused] instead of
 * being swallowed, while cancellation still propagates.
 */
suspend fun copyOrRefuse(clipboard: SystemClipboard, text: String, onRefused: () -> Unit) {
  try {
    clipboard.write(text)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    onRefused()
  }
}
