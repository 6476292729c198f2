package app.garrinor.ui.vault

import app.garrinor.shared.io.PrivateConfig
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sftp_dialog_save_as
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString

/**
 * Writes [content] to a file the user picks, starting from [suggestedName].
 *
 * `suspend` because the write crosses onto IO (and, on desktop, the dialog
 * onto Swing).
 */
suspend fun exportTextFile(suggestedName: String, content: String): ExportOutcome {
    val title = getString(Res.string.sftp_dialog_save_as)
    // FileDialog is AWT, so it is built and shown on the Swing thread, where making it visible
    // blocks until it closes.
    val path: String? = withContext(Dispatchers.Swing) {
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE).apply {
            file = suggestedName
            isVisible = true
            // Closed now: its native window is released; the chosen directory and file stay readable.
            dispose()
        }
        // A null directory or file means the dialog was dismissed.
        val dir = dialog.directory ?: return@withContext null
        val name = dialog.file ?: return@withContext null
        File(dir, name).absolutePath
    }
    // No filesystem I/O has happened once the dialog closes with nothing chosen.
    if (path == null) return ExportOutcome.Cancelled

    // NonCancellable lets a started write finish and its bytes be zeroed even if the caller is
    // cancelled.
    return withContext(Dispatchers.IO + NonCancellable) {
        val bytes = content.toByteArray(Charsets.UTF_8)
        try {
            PrivateConfig.writePrivateFile(File(path).toPath(), bytes)
            ExportOutcome.Saved
        } catch (e: Throwable) {
            ExportOutcome.Failed
        } finally {
            // Only this encoded copy can be cleared; the String stays in memory.
            bytes.fill(0)
        }
    }
}
