/*
 * Chooses which record kinds sync, and stores that choice in a JSON file. It also holds the shared
 * JSON configuration that sync and team code use for files and server answers.
 */
package app.garrinor.shared.sync

import app.garrinor.shared.io.PrivateConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What syncs: hosts with their groups, and snippets. */
@Serializable
data class SyncSettings(
    val syncHosts: Boolean = true,
    val syncSnippets: Boolean = true,
) {
    /** The vault record kinds these settings send and take. */
    fun kinds(): Set<String> = buildSet {
        if (syncHosts) addAll(HOST_KINDS)
        // With hosts on and snippets off, the result is {"host", "group"}. With both off, the set
        // is empty and nothing syncs.
        if (syncSnippets) addAll(SNIPPET_KINDS)
    }

    companion object {
        val HOST_KINDS: Set<String> = setOf("host", "group")
        val SNIPPET_KINDS: Set<String> = setOf("snippet")

        /**
         * The sync server address offered when setting up: the `garrinor.syncServer` system
         * property, else the `GARRINOR_SYNC_SERVER` environment variable; null when neither is set.
         */
        fun defaultServerUrl(): String? =
            (System.getProperty("garrinor.syncServer") ?: System.getenv("GARRINOR_SYNC_SERVER"))
                ?.trim()?.takeIf { it.isNotEmpty() }
    }
}

/**
 * Unknown keys are ignored, so files and server answers with extra fields still decode.
 */
internal val syncJson = Json { ignoreUnknownKeys = true }

/** Keeps the [SyncSettings] in a JSON file, by default `sync-settings.json` in the data folder. */
class SyncSettingsStore(private val file: Path = PrivateConfig.dataDir().resolve("sync-settings.json")) {
    /** The saved settings, or the defaults when none were saved or the file can't be read. */
    @Synchronized
    fun load(): SyncSettings = runCatching {
        // A missing file or bad JSON gives the defaults, with both kinds on.
        syncJson.decodeFromString(SyncSettings.serializer(), Files.readString(file))
    }.getOrDefault(SyncSettings())

    @Synchronized
    fun save(settings: SyncSettings) {
        PrivateConfig.writePrivateFile(file, syncJson.encodeToString(SyncSettings.serializer(), settings).encodeToByteArray())
    }
}
