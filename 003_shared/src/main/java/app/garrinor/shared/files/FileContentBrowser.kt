/*
 * Sets the calls that both the local and the SFTP file systems answer. Paths are plain strings in
 * the browser's own form, and realpath turns a typed path into the absolute one the other calls
 * are given.
 */
package app.garrinor.shared.files

/**
 * One file system a pane browses: the local disk or a server over SFTP. Every call throws
 * [FileBrowserException] when it fails.
 */
interface FileContentBrowser {
    /** What the pane calls this file system. */
    val label: String

    /** The absolute, canonical form of [path]; relative paths start at the home folder. */
    suspend fun realpath(path: String): String

    /** The entries of the folder [path], without `.` and `..`. */
    suspend fun list(path: String): List<FileItem>

    /**
     * Creates one folder; the local browser fails when the path exists or its parent is missing.
     */
    suspend fun mkdir(path: String)

    /** Deletes [item]; a folder goes with everything in it, a link without its target. */
    suspend fun delete(item: FileItem)

    /** Renames [from] to [to]; an existing [to] is not replaced. */
    suspend fun rename(from: String, to: String)

    /**
     * The local browser follows a link here, unlike in list, so the item describes the link's
     * target.
     */
    suspend fun stat(path: String): FileItem

    /** At most [maxBytes] bytes from the start of the file at [path]. */
    suspend fun readFile(path: String, maxBytes: Long): ByteArray

    /** Replaces the content of the file at [path], creating it when missing. */
    suspend fun writeFile(path: String, data: ByteArray)
}
