/*
 * Implements the SFTP operations on MINA's client and runs every blocking call on the IO
 * dispatcher. Simple calls go through io, which makes them interruptible on cancellation and turns
 * IOExceptions into FileBrowserException through failureOf. Transfers wrap each step in stage
 * instead, so a failure names the step that broke. Both transfers stream through copy, which
 * checks for cancellation between chunks and reports progress. itemOf turns MINA attributes into
 * FileItem for list and stat.
 */
package app.garrinor.shared.sftp

import app.garrinor.shared.files.FileBrowserException
import app.garrinor.shared.files.FileBrowserFailure
import app.garrinor.shared.files.FileItem
import app.garrinor.shared.files.FileItemType
import app.garrinor.shared.files.localFailureOf
import java.io.IOException
import java.io.UncheckedIOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.apache.sshd.sftp.client.SftpClient as MinaSftpClient
import org.apache.sshd.sftp.common.SftpConstants
import org.apache.sshd.sftp.common.SftpException

/** An [SftpClient] over MINA's SFTP client. */
internal class SshdSftpClient(private val sftp: MinaSftpClient) : SftpClient {
    override suspend fun upload(localPath: String, remotePath: String, progress: SftpProgress) =
        withContext(Dispatchers.IO) {
            val source = Paths.get(localPath)
            // The local file is opened first, so a missing source fails as OpenSource before
            // anything is created on the server.
            stage(SftpTransferStage.OpenSource, local = true) { Files.newInputStream(source) }.use { input ->
                val total = runCatching { Files.size(source) }.getOrDefault(-1L)
                // If opening the remote file fails, the enclosing use still closes the local
                // input.
                val output = stage(SftpTransferStage.OpenTarget) { sftp.write(remotePath) }
                // Closing flushes the last writes, so it belongs to the copy.
                stage(SftpTransferStage.Transfer) { output.use { copy(input, it, total, progress) } }
            }
        }

    override suspend fun download(remotePath: String, localPath: String, progress: SftpProgress) =
        withContext(Dispatchers.IO) {
            // The separate stat and the read both count as OpenSource, so a missing remote file is
            // reported there before any local file is created or truncated.
            val total = stage(SftpTransferStage.OpenSource) { sftp.stat(remotePath).size }
            stage(SftpTransferStage.OpenSource) { sftp.read(remotePath) }.use { input ->
                val output = stage(SftpTransferStage.OpenTarget, local = true) { Files.newOutputStream(Paths.get(localPath)) }
                stage(SftpTransferStage.Transfer) { output.use { copy(input, it, total, progress) } }
            }
        }

    /**
     * Reads in 32 KiB chunks until end of stream and adds each chunk's length to done. When every
     * read fills the buffer, a 70 000 byte file reports 0, 32768, 65536 and then 70000.
     */
    private suspend fun copy(input: InputStream, output: OutputStream, total: Long, progress: SftpProgress) {
        val buffer = ByteArray(COPY_BUFFER)
        var done = 0L
        progress.onProgress(0, total)
        while (true) {
            // Checked before each read because the blocking stream calls don't see cancellation.
            // The CancellationException thrown here is not an IOException, so stage lets it
            // through unwrapped.
            currentCoroutineContext().ensureActive()
            val n = input.read(buffer)
            // A negative count is end of stream; a zero-length read just loops.
            if (n < 0) break
            output.write(buffer, 0, n)
            done += n
            progress.onProgress(done, total)
        }
    }

    override suspend fun realpath(path: String): String = io { sftp.canonicalPath(path) }

    override suspend fun list(path: String): List<FileItem> = io {
        // The server's `.` and `..` entries are dropped, and each child path is built with childOf
        // from the listed folder.
        sftp.readDir(path)
            .filter { it.filename != "." && it.filename != ".." }
            .map { itemOf(it.filename, childOf(path, it.filename), it.attributes) }
    }

    override suspend fun stat(path: String): FileItem = io {
        // The name is the last segment after trailing slashes are removed: `/home/u/` gives `u`,
        // and `/` trims to empty and gives `/`.
        itemOf(path.trimEnd('/').substringAfterLast('/').ifEmpty { "/" }, path, sftp.stat(path))
    }

    override suspend fun mkdir(path: String) = io { sftp.mkdir(path) }

    override suspend fun remove(path: String) = io { sftp.remove(path) }

    override suspend fun rmdir(path: String) = io { sftp.rmdir(path) }

    override suspend fun rename(from: String, to: String) = io { sftp.rename(from, to) }

    override suspend fun readFile(path: String, maxBytes: Long): ByteArray = io {
        // The count is capped below Int.MAX_VALUE so it fits readNBytes' Int length and a byte
        // array. The stream is closed after the read.
        sftp.read(path).use { it.readNBytes(maxBytes.coerceAtMost(Int.MAX_VALUE - 8L).toInt()) }
    }

    /**
     * The write stream is closed by use, which sends any writes still pending.
     */
    override suspend fun writeFile(path: String, data: ByteArray) = io { sftp.write(path).use { it.write(data) } }

    /**
     * Not suspending and not wrapped in io, so errors from MINA's close reach the caller
     * unchanged.
     */
    override fun close() = sftp.close()

    private fun itemOf(name: String, path: String, attrs: MinaSftpClient.Attributes): FileItem =
        FileItem(
            name = name,
            path = path,
            type = when {
                // Link is tested before directory and file, so an entry with link attributes is
                // reported as Symlink. permissions is null unless the server set the Perms flag;
                // the 12-bit mask turns 0o100644 into 0o644.
                attrs.isSymbolicLink -> FileItemType.Symlink
                attrs.isDirectory -> FileItemType.Directory
                attrs.isRegularFile -> FileItemType.File
                else -> FileItemType.Other
            },
            size = attrs.size,
            // The type bits sit above the permission bits in the same field.
            permissions = attrs.permissions.takeIf { attrs.flags.contains(MinaSftpClient.Attribute.Perms) }?.and(0b111_111_111_111),
            modifiedEpochSeconds = attrs.modifyTime?.to(TimeUnit.SECONDS),
        )

    /** The reason behind a failure on the server's side. */
    private fun failureOf(e: IOException): FileBrowserFailure =
        when {
            // An exception that already carries a failure keeps it instead of becoming Failed.
            e is FileBrowserException -> e.failure
            // SFTP status codes from the server map to the failures a caller can act on; any other
            // status is Failed.
            e is SftpException -> when (e.status) {
                SftpConstants.SSH_FX_NO_SUCH_FILE, SftpConstants.SSH_FX_NO_SUCH_PATH -> FileBrowserFailure.NotFound
                SftpConstants.SSH_FX_PERMISSION_DENIED, SftpConstants.SSH_FX_WRITE_PROTECT -> FileBrowserFailure.PermissionDenied
                SftpConstants.SSH_FX_FILE_ALREADY_EXISTS -> FileBrowserFailure.AlreadyExists
                SftpConstants.SSH_FX_NOT_A_DIRECTORY -> FileBrowserFailure.NotADirectory
                SftpConstants.SSH_FX_NO_CONNECTION, SftpConstants.SSH_FX_CONNECTION_LOST -> FileBrowserFailure.SessionClosed
                else -> FileBrowserFailure.Failed
            }
            // An I/O error without an SFTP status, on a client that is no longer open, is taken as
            // a lost session.
            !sftp.isOpen -> FileBrowserFailure.SessionClosed
            else -> FileBrowserFailure.Failed
        }

    /**
     * Inline, so the block may call suspending functions such as copy. Only IOException is
     * wrapped; cancellation and runtime errors pass through unchanged.
     */
    private inline fun <T> stage(stage: SftpTransferStage, local: Boolean = false, block: () -> T): T =
        try {
            block()
        } catch (e: IOException) {
            // The copy step fails on either side; only the server's side knows a closed session.
            throw SftpTransferException(stage, if (local) localFailureOf(e) else failureOf(e), e)
        }

    private suspend fun <T> io(block: () -> T): T =
        try {
            // runInterruptible interrupts the blocking thread when the caller is cancelled.
            runInterruptible(Dispatchers.IO, block)
        } catch (e: IOException) {
            // The original message and cause stay attached to the mapped failure.
            throw FileBrowserException(failureOf(e), e.message, e)
        } catch (e: UncheckedIOException) {
            // MINA's directory iterator can only throw unchecked.
            throw FileBrowserException(failureOf(e.cause ?: IOException(e)), e.message, e)
        }

    private companion object {
        /**
         * 32 KiB per read, which is also how often progress is reported on a full buffer.
         */
        const val COPY_BUFFER = 32 * 1024
    }
}

/** [name] inside the server folder [dir]; SFTP paths are always POSIX. */
private fun childOf(dir: String, name: String): String = if (dir.endsWith("/")) dir + name else "$dir/$name"
