/*
 * Optional text for a file row's permissions, modified and size columns; each defaults to null.
 */
package app.garrinor.ui.sftp

data class FileRowColumns(
    val permissions: String? = null,
    val modified: String? = null,
    val size: String? = null,
)
