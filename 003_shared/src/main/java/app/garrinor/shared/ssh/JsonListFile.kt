/*
 * Keeps a list as JSON in one file. Reads and read-modify-write updates take this object's lock,
 * so two updates through the same instance can't lose each other's changes. Each update rewrites
 * the whole file.
 */
package app.garrinor.shared.ssh

import app.garrinor.shared.io.PrivateConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A list kept as JSON in [file], written owner-only and whole; a missing file is an empty list. */
internal class JsonListFile<T>(private val file: Path, item: KSerializer<T>) {
    private val serializer = ListSerializer(item)

    @Synchronized
    fun read(): List<T> =
        if (Files.exists(file)) Json.decodeFromString(serializer, Files.readString(file)) else emptyList()

    @Synchronized
    fun update(change: (List<T>) -> List<T>) {
        // read re-enters the same lock, so the change sees the file as it is now.
        val next = change(read())
        // Parent folders are created first, so the first update works where no folder exists yet.
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        PrivateConfig.writePrivateFile(file, Json.encodeToString(serializer, next).encodeToByteArray())
    }
}
