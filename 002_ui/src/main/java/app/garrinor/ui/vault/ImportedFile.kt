package app.garrinor.ui.vault

/**
 * A file the user picked from disk: its bare file name (never the full path)
 * and its text content, already read into the app's memory.
 */
data class ImportedFile(val name: String, val text: String)

/**
 * Opens a platform file picker, bounded to [maxBytes] bytes so a giant (or
 * mislabelled) file can't OOM the editor. Returns `null` if the user cancels,
 * the file cannot be read, or the file is larger than [maxBytes]. Does its own
 * off-main-thread work and must be called from a coroutine.
 */
internal expect suspend fun importTextFile(title: String, maxBytes: Int = 32 * 1024 * 1024): ImportedFile?
