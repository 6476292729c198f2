package app.garrinor.ui.sftp

import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sftp_upload_pick
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString

/**
 * Asks for a local file to upload; null when the dialog is dismissed. The picked file is uploaded
 * in place, so nothing is staged and nothing cleaned up.
 */
suspend fun pickUploadSource(): UploadSource? {
    val title = getString(Res.string.sftp_upload_pick)
    // FileDialog is AWT: built and shown on the Swing thread, where showing it blocks until it closes.
    return withContext(Dispatchers.Swing) {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).apply { isVisible = true; dispose() }
        val dir = dialog.directory ?: return@withContext null
        val name = dialog.file ?: return@withContext null
        PathUploadSource(name, File(dir, name).absolutePath)
    }
}
