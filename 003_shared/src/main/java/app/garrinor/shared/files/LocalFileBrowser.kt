/*
 * Answers a pane's calls from the local disk through java.nio. Every call runs its blocking work
 * in io, which moves it to the IO dispatcher, lets cancellation interrupt it and turns any
 * IOException into a FileBrowserException. list and stat both build their items with itemOf: list
 * keeps links as links, while stat follows them.
 */
package app.garrinor.shared.files

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The local disk; relative paths start at [home]. */
class LocalFileBrowser(
    private val home: Path = Paths.get(System.getProperty("user.home")),
    override val label: String = "Local",
) : FileContentBrowser {
    override suspend fun realpath(path: String): String = io {
        // An absolute path replaces home in resolve; with home /home/u, docs/../notes becomes
        // /home/u/notes.
        val resolved = home.resolve(path).toAbsolutePath().normalize()
        // A path that does not exist yet keeps its spelling; the listing then reports it.
        (if (Files.exists(resolved)) resolved.toRealPath() else resolved).toString()
    }

    override suspend fun list(path: String): List<FileItem> = io {
        // Unlike in realpath, the path is not resolved against home, and use closes the stream
        // even when reading an entry fails.
        Files.newDirectoryStream(Paths.get(path)).use { entries -> entries.map { itemOf(it) } }
    }

    override suspend fun mkdir(path: String) = io { Files.createDirectory(Paths.get(path)); Unit }

    override suspend fun delete(item: FileItem) = io {
        val target = Paths.get(item.path)
        // Files and links are removed on their own; a link to a folder is typed Symlink in a
        // listing, so only the link goes.
        if (item.type != FileItemType.Directory) {
            Files.delete(target)
        } else {
            // The walk does not follow links, so a link inside goes without its target.
            Files.walkFileTree(target, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.delete(file)
                    return FileVisitResult.CONTINUE
                }

                // Runs once a folder's content is gone; exc holds a failure met while listing it,
                // which ends the walk before the folder itself is tried.
                override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                    if (exc != null) throw exc
                    Files.delete(dir)
                    return FileVisitResult.CONTINUE
                }
            })
        }
        Unit
    }

    /**
     * Files.move is given no REPLACE_EXISTING, so an existing target fails as AlreadyExists.
     */
    override suspend fun rename(from: String, to: String) = io { Files.move(Paths.get(from), Paths.get(to)); Unit }

    override suspend fun stat(path: String): FileItem = io { itemOf(Paths.get(path), follow = true) }

    override suspend fun readFile(path: String, maxBytes: Long): ByteArray = io {
        // readNBytes takes an Int, so a larger limit is cut to just under Int.MAX_VALUE before the
        // conversion.
        Files.newInputStream(Paths.get(path)).use { it.readNBytes(maxBytes.coerceAtMost(Int.MAX_VALUE - 8L).toInt()) }
    }

    /**
     * Files.write's default options create a missing file and truncate an existing one.
     */
    override suspend fun writeFile(path: String, data: ByteArray) = io { Files.write(Paths.get(path), data); Unit }

    private fun itemOf(path: Path, follow: Boolean = false): FileItem {
        val options = if (follow) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
        // POSIX attributes are tried first; on a file system without them, runCatching gives null
        // and the basic attributes are read instead.
        val attrs = runCatching { Files.readAttributes(path, PosixFileAttributes::class.java, *options) }
            .getOrNull() ?: Files.readAttributes(path, BasicFileAttributes::class.java, *options)
        val type = when {
            attrs.isSymbolicLink -> FileItemType.Symlink
            attrs.isDirectory -> FileItemType.Directory
            attrs.isRegularFile -> FileItemType.File
            else -> FileItemType.Other
        }
        // A root path has no file name, so its whole string becomes the name; permissions stay
        // null without POSIX attributes.
        return FileItem(
            name = path.fileName?.toString() ?: path.toString(),
            path = path.toString(),
            type = type,
            size = attrs.size(),
            permissions = (attrs as? PosixFileAttributes)?.permissions()?.let(::modeBits),
            modifiedEpochSeconds = attrs.lastModifiedTime().toMillis() / 1000,
        )
    }

    private suspend fun <T> io(block: () -> T): T =
        try {
            runInterruptible(Dispatchers.IO, block)
        } catch (e: IOException) {
            throw FileBrowserException(localFailureOf(e), e.message, e)
        }
}

/** The POSIX permission set as the usual octal mode bits (`rwxr-xr-x` is 0755). */
private fun modeBits(permissions: Set<PosixFilePermission>): Int =
    permissions.fold(0) { bits, p -> bits or (1 shl (8 - p.ordinal)) }
