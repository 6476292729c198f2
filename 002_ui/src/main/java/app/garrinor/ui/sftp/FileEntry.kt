/*
 * Display fields for one file: size defaults to a dash, modified and permissions to empty strings,
 * and selected to false.
 */
package app.garrinor.ui.sftp

internal data class FileEntry(
    val icon: String,
    val name: String,
    val size: String = "—",
    val modified: String = "",
    val permissions: String = "",
    val selected: Boolean = false,
)
