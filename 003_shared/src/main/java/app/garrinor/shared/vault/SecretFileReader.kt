/*
 * Reads linked key files by path. resolve expands a leading `~/`, and probe only checks that the
 * file is a readable regular file. read returns the text, or maps failures to NotFound or
 * Unreadable.
 */
package app.garrinor.shared.vault

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths

/** What reading a linked key or certificate file gave. */
sealed interface SecretFileResult {
    data class Ok(val text: String) : SecretFileResult

    data object NotFound : SecretFileResult

    /** The file is there but can't be read, or is larger than a key file can be. */
    data object Unreadable : SecretFileResult
}

/**
 * Reads the key and certificate files a credential links to by path (a leading `~/` is the home
 * folder). Files over [maxBytes] are refused.
 */
class SecretFileReader(private val maxBytes: Long = 1L shl 20) {
    fun probe(ref: String): Boolean = resolve(ref).let { Files.isRegularFile(it) && Files.isReadable(it) }

    fun read(ref: String): SecretFileResult = try {
        val path = resolve(ref)
        // The size is checked before reading, so an oversized file (over 1 MiB by default) is
        // never loaded.
        if (Files.size(path) > maxBytes) SecretFileResult.Unreadable
        else SecretFileResult.Ok(Files.readString(path))
    } catch (_: NoSuchFileException) {
        // NoSuchFileException is caught first, because the Exception handler below would also take
        // it.
        SecretFileResult.NotFound
    } catch (_: Exception) {
        SecretFileResult.Unreadable
    }

    private fun resolve(ref: String): Path =
        if (ref.startsWith("~/")) Paths.get(System.getProperty("user.home"), ref.substring(2)) else Paths.get(ref)
}
