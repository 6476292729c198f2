/*
 * Stores which server, account and device this device syncs as, in one JSON file. Every access is
 * synchronized on the store.
 */
package app.garrinor.shared.sync

import app.garrinor.shared.io.PrivateConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable

/** The account this device is linked to: where, as whom, and as which device. No secret. */
@Serializable
data class SyncLink(
    val serverUrl: String,
    val accountId: String,
    val deviceId: String,
)

/** Keeps the [SyncLink] in a JSON file, by default `sync.json` in the data folder. */
class SyncLinkStore(private val file: Path = PrivateConfig.dataDir().resolve("sync.json")) {
    /** The saved link, or null when there is none (or it can't be read). */
    @Synchronized
    fun load(): SyncLink? = runCatching {
        // A missing or unreadable file and bad JSON all give null.
        syncJson.decodeFromString(SyncLink.serializer(), Files.readString(file))
    }.getOrNull()

    @Synchronized
    fun save(link: SyncLink) {
        PrivateConfig.writePrivateFile(file, syncJson.encodeToString(SyncLink.serializer(), link).encodeToByteArray())
    }

    @Synchronized
    fun clear() {
        // Clearing when no file exists does nothing.
        Files.deleteIfExists(file)
    }
}
