/*
 * Keeps a history of vault events in a JSON Lines file outside the vault. record reads every
 * event, adds one stamped by now, keeps the newest keep events and rewrites the whole file. recent
 * reads the history back, newest first.
 */
package app.garrinor.shared.vault

import app.garrinor.shared.io.PrivateConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable

/** One security-relevant moment of the vault, at [at] (epoch ms). */
@Serializable
data class SecurityEvent(val kind: Kind, val at: Long) {
    enum class Kind { VaultCreated, Unlocked, UnlockFailed, Locked, PasswordChanged, VaultReset, BiometricEnabled, BiometricDisabled }
}

/**
 * A short history of [SecurityEvent]s, one JSON line each in [file], kept outside the vault so
 * failed unlocks are recorded too. Only the newest [keep] events are kept.
 */
class SecurityLog(
    private val file: Path = PrivateConfig.dataDir().resolve("security-log.jsonl"),
    private val now: () -> Long = System::currentTimeMillis,
    private val keep: Int = 200,
) {
    /**
     * Synchronized, so two records in one process can't read the same list and lose an event.
     */
    @Synchronized
    fun record(kind: SecurityEvent.Kind) {
        val events = all() + SecurityEvent(kind, now())
        val text = events.takeLast(keep).joinToString("") { vaultJson.encodeToString(it) + "\n" }
        PrivateConfig.writePrivateFile(file, text.encodeToByteArray())
    }

    /** The newest [limit] events, newest first. */
    @Synchronized
    fun recent(limit: Int): List<SecurityEvent> = all().takeLast(limit).reversed()

    /**
     * A missing file is an empty history, and lines that don't decode are skipped.
     */
    private fun all(): List<SecurityEvent> =
        if (!Files.exists(file)) emptyList()
        else Files.readAllLines(file).mapNotNull { runCatching { vaultJson.decodeFromString<SecurityEvent>(it) }.getOrNull() }
}
