package app.garrinor.ui.vault

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * Opens a platform file picker, bounded to [maxBytes] bytes so a giant (or
 * mislabelled) file can't OOM the editor. Returns `null` if the user cancels,
 * the file cannot be read, or the file is larger than [maxBytes]. Does its own
 * off-main-thread work and must be called from a coroutine.
 *
 * Desktop: a native file dialog (AWT `FileDialog`) on the Swing dispatcher, the
 * chosen path read back on `IO`. The read is bounded by [maxBytes] (checked
 * against the real file length) so a giant mislabelled file can't OOM.
 */
internal suspend fun importTextFile(title: String, maxBytes: Int = 32 * 1024 * 1024): ImportedFile? {
    val chosenPath = pickSecretFileRef(title) ?: return null

    return withContext(Dispatchers.IO) {
        try {
            val file = File(chosenPath)
            // Enforce the size on the file's *real* length, not any metadata —
            // cheap and bounds the read.
            if (file.length() > maxBytes) return@withContext null
            ImportedFile(name = file.name, text = file.readText())
        } catch (_: Throwable) {
            null
        }
    }
}

/**
 * Opens the platform file picker and returns the chosen file's absolute path, or `null` when the
 * user cancels. Nothing is read: a linked key or certificate is kept by its path.
 */
internal suspend fun pickSecretFileRef(title: String): String? = withContext(Dispatchers.Swing) {
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
    dialog.isVisible = true // blocks this dispatcher until the user picks/cancels
    dialog.dispose() // releases its native window; the choice stays readable
    // Cancelling leaves directory or file null; either ends with null before any read.
    val dir = dialog.directory ?: return@withContext null
    val name = dialog.file ?: return@withContext null
    File(dir, name).absolutePath
}
