package app.garrinor.ui.vault

/**
 * A file the user picked from disk: its bare file name (never the full path)
 * and its text content, already read into the app's memory.
 */
data class ImportedFile(val name: String, val text: String)
