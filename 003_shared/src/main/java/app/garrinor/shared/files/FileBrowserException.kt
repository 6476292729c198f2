/*
 * Gives each failed file operation one of six reasons and carries it in an IOException subclass,
 * so code that catches IOException still catches it. localFailureOf turns a local java.nio
 * exception into its reason. An exception that already is a FileBrowserException keeps its own
 * reason, and a missing message falls back to the reason's name.
 */
package app.garrinor.shared.files

import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException

/** Why a file operation failed. */
enum class FileBrowserFailure {
    /**
     * NotFound through AlreadyExists match the java.nio exceptions that localFailureOf maps; any
     * exception it does not know becomes Failed.
     */
    NotFound,
    PermissionDenied,
    NotADirectory,
    AlreadyExists,
    /** The connection behind the browser is gone. */
    SessionClosed,
    /** Any other failure of the file system or the server. */
    Failed,
}

/** A failed file operation, with the reason the panes show. */
open class FileBrowserException(
    val failure: FileBrowserFailure,
    message: String? = null,
    cause: Throwable? = null,
) : IOException(message ?: failure.name, cause)

/** The reason behind a failure of the local file system. */
internal fun localFailureOf(e: IOException): FileBrowserFailure =
    when (e) {
        is FileBrowserException -> e.failure
        is NoSuchFileException -> FileBrowserFailure.NotFound
        is AccessDeniedException -> FileBrowserFailure.PermissionDenied
        is NotDirectoryException -> FileBrowserFailure.NotADirectory
        is FileAlreadyExistsException -> FileBrowserFailure.AlreadyExists
        else -> FileBrowserFailure.Failed
    }
