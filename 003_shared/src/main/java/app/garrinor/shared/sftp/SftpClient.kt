/*
 * Declares the SFTP operations on a logged-in session: transfers with a progress callback, folder
 * listing, metadata, file edits and whole-file reads and writes. Every method reports failure as a
 * FileBrowserException. Transfers throw the subclass SftpTransferException, which also records
 * whether opening the source, opening the target or copying failed, so a caller can show that step
 * next to the reason. close ends only the SFTP session, so the same connection can open another
 * one later.
 */
package app.garrinor.shared.sftp

import app.garrinor.shared.files.FileBrowserException
import app.garrinor.shared.files.FileBrowserFailure
import app.garrinor.shared.files.FileItem

/** Hears how far a transfer got: [done] of [total] bytes, total -1 when unknown. */
fun interface SftpProgress {
    fun onProgress(done: Long, total: Long)
}

/**
 * An SFTP session on a logged-in SSH connection. Every call throws [FileBrowserException] when it
 * fails; the transfers throw [SftpTransferException], which says which step failed.
 */
interface SftpClient {
    /** Copies the local file [localPath] to [remotePath], replacing it. */
    suspend fun upload(localPath: String, remotePath: String, progress: SftpProgress)

    /** Copies [remotePath] to the local file [localPath], replacing it. */
    suspend fun download(remotePath: String, localPath: String, progress: SftpProgress)

    /**
     * Asks the server for the absolute form of [path].
     */
    suspend fun realpath(path: String): String

    /** The entries of the folder [path], without `.` and `..`. */
    suspend fun list(path: String): List<FileItem>

    /** The entry at [path], links followed. */
    suspend fun stat(path: String): FileItem

    /**
     * Creates the folder [path].
     */
    suspend fun mkdir(path: String)

    /** Removes a file or a link. */
    suspend fun remove(path: String)

    /** Removes an empty folder. */
    suspend fun rmdir(path: String)

    /**
     * Moves or renames [from] to [to] on the server.
     */
    suspend fun rename(from: String, to: String)

    /**
     * Reads at most [maxBytes] from the start of [path]; a longer file comes back cut short.
     */
    suspend fun readFile(path: String, maxBytes: Long): ByteArray

    /**
     * Replaces the file at [path] with [data].
     */
    suspend fun writeFile(path: String, data: ByteArray)

    /** Ends the SFTP session; the SSH connection stays. */
    fun close()
}

/** The step of a transfer that failed. */
enum class SftpTransferStage { OpenSource, OpenTarget, Transfer }

/** A failed upload or download: the [stage] it failed at, and why. */
class SftpTransferException(
    val stage: SftpTransferStage,
    failure: FileBrowserFailure,
    cause: Throwable? = null,
) : FileBrowserException(failure, "$stage: $failure", cause)
