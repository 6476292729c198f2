/*
 * Persists each sync link's cursor and record times as one JSON map in a private file. Every
 * operation reads the whole file, changes one entry and writes it back under the store's lock, and
 * KeyedStateStore fixes the key so a sync run for one link sees only its own state.
 */
package app.garrinor.shared.sync

import app.garrinor.shared.io.PrivateConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * What one link has synced: the server [cursor] pulled up to, and the time of each record
 * (`kind/id`) as last sent or taken in, which tells local changes and deletions apart.
 */
@Serializable
data class SyncState(
    val cursor: Long = 0,
    val known: Map<String, Long> = emptyMap(),
)

/** The [SyncState] of every link, keyed by link, in a JSON file (`sync-state.json` by default). */
class SyncStateStore(private val file: Path = PrivateConfig.dataDir().resolve("sync-state.json")) {
    /**
     * The file holds a map from link key to SyncState.
     */
    private val serializer = MapSerializer(String.serializer(), SyncState.serializer())

    @Synchronized
    fun get(key: String): SyncState = read()[key] ?: SyncState()

    @Synchronized
    fun put(key: String, state: SyncState) = write(read() + (key to state))

    @Synchronized
    fun setCursor(key: String, cursor: Long) = put(key, get(key).copy(cursor = cursor))

    @Synchronized
    fun cursor(key: String): Long = get(key).cursor

    /** Drops the state of every link: none of it holds for a vault that was erased. */
    @Synchronized
    fun clear() {
        // A missing file is fine: the next read gives an empty map.
        Files.deleteIfExists(file)
    }

    private fun read(): Map<String, SyncState> =
        runCatching { syncJson.decodeFromString(serializer, Files.readString(file)) }.getOrDefault(emptyMap())

    private fun write(all: Map<String, SyncState>) =
        PrivateConfig.writePrivateFile(file, syncJson.encodeToString(serializer, all).encodeToByteArray())
}

/** The [SyncStateStore] seen through one link's [key]. */
class KeyedStateStore(private val store: SyncStateStore, private val key: String) {
    fun load(): SyncState = store.get(key)

    fun save(state: SyncState) = store.put(key, state)
}
