/*
 * Finds the per-user data folder and writes owner-only files. dataDir looks up its location again
 * on every call, and writePrivateFile works on any path, not only on paths inside that folder.
 */
package app.garrinor.shared.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Where the program keeps its own files, and how a file only the user may read is written.
 */
object PrivateConfig {
    /**
     * The program's data folder: the `garrinor.dataDir` system property, else the
     * `GARRINOR_DATA_DIR` environment variable, else `~/.local/share/garrinor`.
     * Created (owner-only) on first use.
     */
    fun dataDir(): Path {
        // A property that is set but blank hides the environment variable: takeIf turns it into
        // null, and the default folder is used.
        val dir = (System.getProperty("garrinor.dataDir") ?: System.getenv("GARRINOR_DATA_DIR"))
            ?.takeIf { it.isNotBlank() }
            ?.let { Paths.get(it) }
            ?: Paths.get(System.getProperty("user.home"), ".local", "share", "garrinor")
        if (!Files.isDirectory(dir)) {
            Files.createDirectories(dir)
            // Only a folder created here is narrowed; an existing folder keeps its mode, and
            // non-POSIX systems skip the step.
            runCatching { Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------")) }
        }
        return dir
    }

    /**
     * Writes [bytes] to [path] readable by the owner only. The bytes go to a sibling temp file
     * first and are moved over [path], so a reader never sees a half-written file.
     */
    fun writePrivateFile(path: Path, bytes: ByteArray) {
        val target = path.toAbsolutePath()
        val tmp = target.resolveSibling(".${target.fileName}.tmp")
        // A temp file left by an earlier failed write is removed first, because createFile fails
        // on an existing file.
        Files.deleteIfExists(tmp)
        // Non-POSIX file systems get a plain file; the rest is created owner-only from the start.
        runCatching {
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        }.onFailure { Files.createFile(tmp) }
        try {
            Files.write(tmp, bytes)
            // The temp file sits next to the target so the move stays on one file system; finally
            // removes it when the write or the move fails.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(tmp)
        }
    }
}
