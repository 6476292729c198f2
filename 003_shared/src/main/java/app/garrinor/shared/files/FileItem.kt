package app.garrinor.shared.files

/** What a listed entry is. A link is shown as itself; transfers follow it. */
enum class FileItemType { Directory, File, Symlink, Other }

/**
 * One entry of a listing: its [name], its full [path] in the browser that listed it, its [size] in
 * bytes, the POSIX mode bits in [permissions] (null where the file system has none) and the last
 * change in [modifiedEpochSeconds].
 */
data class FileItem(
    val name: String,
    val path: String,
    val type: FileItemType,
    val size: Long,
    val permissions: Int? = null,
    val modifiedEpochSeconds: Long? = null,
)
