/*
 * Stores every record in one JSON file that is sealed twice: a random data key seals the record
 * list, and a key derived from the master password seals the data key. unlock and unlockWithKey
 * read the file, obtain the data key and let open fill the in-memory map. After that, every write
 * changes the map, and save reseals the whole list under the kept header. header, dataKey and
 * records are shared state guarded by the object's monitor, and lock wipes all three.
 */
package app.garrinor.shared.vault

import app.garrinor.shared.io.PrivateConfig
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** How an unlock ended. */
enum class UnlockResult { Ok, WrongPassword, Corrupted }

/**
 * PublishedApi lets the public inline helpers below use this internal Json. Defaults are written
 * out, and unknown keys are skipped on reading.
 */
@PublishedApi
internal val vaultJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * The file on disk. A random data key seals [body] (the records); a key derived from the master
 * password seals the data key into [key]. So a tag that fails on [key] means a wrong password,
 * and one that fails on [body] a damaged file.
 */
@Serializable
private data class VaultFile(
    val format: String = VAULT_FORMAT,
    val version: Int = 1,
    val kdf: KdfParams,
    val salt: String,
    val key: String,
    val body: String,
    val passwordChangedAt: Long,
)

private const val VAULT_FORMAT = "garrinor-vault"

internal fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)

internal fun String.unb64(): ByteArray = Base64.getDecoder().decode(this)

/**
 * The encrypted record store: one file ([file], under the program's data folder by default),
 * opened with the master password. While unlocked, the records live in memory and every write
 * reseals the whole file. [changes] emits after each write.
 */
class Vault(
    private val file: Path = PrivateConfig.dataDir().resolve("vault.json"),
    private val crypto: VaultCrypto = IonspinVaultCrypto(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    // Holds the file as last written, and is null while locked. save copies it with a new body.
    private var header: VaultFile? = null
    // Non-null exactly while unlocked. The vault owns this array and zeroes it on lock and on
    // rekey.
    private var dataKey: ByteArray? = null
    // Keyed by kind and id. Overwriting a key keeps its place, so the saved order stays stable.
    private val records = LinkedHashMap<Pair<String, String>, VaultRecord>()
    // One spare slot with DROP_OLDEST means tryEmit never fails, and a burst of writes before a
    // collector runs collapses into one signal.
    private val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Emits once after each change to the records, but for those written with `announce` off. */
    val changes: SharedFlow<Unit> = changed

    fun exists(): Boolean = Files.exists(file)

    @Synchronized
    fun isUnlocked(): Boolean = dataKey != null

    /**
     * Creates an empty vault under [password], replacing any file, and leaves it unlocked. [key]
     * is its data key: a fresh one, or the one a sync account shares across its devices.
     */
    @Synchronized
    fun create(password: CharArray, key: ByteArray = crypto.newKey()) {
        records.clear()
        // The empty fields are placeholders: wrap fills the salt, key and time, and save fills the
        // body.
        header = wrap(password, key, VaultFile(kdf = crypto.kdf, salt = "", key = "", body = "", passwordChangedAt = 0))
        dataKey = key.copyOf()
        save()
    }

    @Synchronized
    fun unlock(password: CharArray): UnlockResult {
        // A missing file, or one that isn't a vault, reads as Corrupted.
        val stored = readFile() ?: return UnlockResult.Corrupted
        // A header the key derivation can't take (a cut salt, limits out of range) is damage too.
        val key = runCatching { unwrap(stored, password) }.getOrElse { return UnlockResult.Corrupted }
            ?: return UnlockResult.WrongPassword
        return open(stored, key)
    }

    /** Unlocks with the data key itself, as a biometric slot hands it back. */
    @Synchronized
    fun unlockWithKey(key: ByteArray): UnlockResult {
        val stored = readFile() ?: return UnlockResult.Corrupted
        // open keeps the array it is given and zeroes it on failure, so it gets a copy and the
        // caller's key stays intact.
        return open(stored, key.copyOf())
    }

    /** A copy of the data key, for a biometric slot to keep; null while locked. */
    @Synchronized
    fun dataKey(): ByteArray? = dataKey?.copyOf()

    @Synchronized
    fun lock() {
        // The key is zeroed before it is dropped, so it doesn't linger in the old array.
        dataKey?.fill(0)
        dataKey = null
        header = null
        records.clear()
    }

    /** Whether [password] opens the vault file; works locked or unlocked. */
    @Synchronized
    fun verifyPassword(password: CharArray): Boolean =
        runCatching { readFile()?.let { unwrap(it, password) } }.getOrNull()?.also { it.fill(0) } != null

    /** Re-wraps the data key under [newPassword] and stamps the change time. False when [old] is wrong. */
    @Synchronized
    fun changePassword(old: CharArray, newPassword: CharArray): Boolean {
        // Works from the file rather than from memory, so it also runs while locked. The body is
        // left sealed as it was.
        val stored = readFile() ?: return false
        val key = runCatching { unwrap(stored, old) }.getOrNull() ?: return false
        val rewrapped = wrap(newPassword, key, stored)
        key.fill(0)
        // While unlocked, header must follow the file, or the next save would write the old
        // wrapping back.
        if (header != null) header = rewrapped
        PrivateConfig.writePrivateFile(file, vaultJson.encodeToString(VaultFile.serializer(), rewrapped).encodeToByteArray())
        return true
    }

    /**
     * Reseals the open vault under another data [key], wrapped under [password], which becomes the
     * master password: how a device takes on its sync account's key. The records stay as they are.
     */
    @Synchronized
    fun rekey(password: CharArray, key: ByteArray) = unlocked {
        // save reseals the body under the new key. It must come after the dataKey swap, or header
        // would wrap one key while the body used another.
        val base = checkNotNull(header)
        header = wrap(password, key, base)
        dataKey?.fill(0)
        dataKey = key.copyOf()
        save()
    }

    /** When the master password was last set (epoch ms), or null without a readable vault. */
    @Synchronized
    fun passwordChangedAt(): Long? = readFile()?.passwordChangedAt

    /** Locks and deletes the vault file; the next step is [create]. */
    @Synchronized
    fun reset() {
        lock()
        Files.deleteIfExists(file)
    }

    // Reads, like writes, throw IllegalStateException while locked rather than returning null.
    @Synchronized
    fun get(kind: String, id: String): VaultRecord? = unlocked { records[kind to id] }

    /** The records of [kind], or every record when [kind] is null. */
    @Synchronized
    fun list(kind: String? = null): List<VaultRecord> =
        unlocked { records.values.filter { kind == null || it.kind == kind } }

    // The record is stamped with now() and replaces any record of the same kind and id.
    @Synchronized
    fun put(kind: String, id: String, data: String): VaultRecord =
        VaultRecord(kind, id, data, now()).also { putAll(listOf(it)) }

    /**
     * Stores [items] as they are, their times included; with [replacing], in place of every record.
     * Without [announce], [changes] doesn't emit: sync takes records in so, as no local change.
     */
    @Synchronized
    fun putAll(items: Collection<VaultRecord>, replacing: Boolean = false, announce: Boolean = true) = unlocked {
        // Replacing drops the old records in the same write, so no empty vault is ever saved.
        if (replacing) records.clear()
        // A later item with the same kind and id wins over an earlier one.
        items.forEach { records[it.kind to it.id] = it }
        save(announce)
    }

    // The file is only rewritten when a record was actually removed.
    @Synchronized
    fun delete(kind: String, id: String, announce: Boolean = true): Boolean = unlocked {
        (records.remove(kind to id) != null).also { if (it) save(announce) }
    }

    /** Drops every record except those [keep] holds on to (device-local ones, for sync). */
    @Synchronized
    fun clear(keep: (VaultRecord) -> Boolean = { false }) = unlocked {
        // removeAll on the values view removes the entries from the map itself.
        records.values.removeAll { !keep(it) }
        save()
    }

    private inline fun <T> unlocked(block: () -> T): T {
        check(dataKey != null) { "vault is locked" }
        return block()
    }

    private fun open(stored: VaultFile, key: ByteArray): UnlockResult {
        // A wrong data key, damaged bytes or bad Base64 all give null here, so unlockWithKey never
        // reports WrongPassword.
        val body = runCatching { crypto.open(key, stored.body.unb64()) }.getOrNull()
        val list = body?.let { runCatching { vaultJson.decodeFromString<List<VaultRecord>>(it.decodeToString()) }.getOrNull() }
            ?: return UnlockResult.Corrupted.also { key.fill(0) }
        records.clear()
        list.forEach { records[it.kind to it.id] = it }
        header = stored
        dataKey = key
        return UnlockResult.Ok
    }

    private fun wrap(password: CharArray, key: ByteArray, base: VaultFile): VaultFile {
        val (salt, sealedKey) = crypto.sealWithPassword(password, key)
        // Each wrapping adopts the current crypto.kdf and stamps now(), so create, changePassword
        // and rekey all set the change time.
        return base.copy(kdf = crypto.kdf, salt = salt.b64(), key = sealedKey.b64(), passwordChangedAt = now())
    }

    // Uses the kdf stored in the file, so vaults written under other limits still open.
    private fun unwrap(stored: VaultFile, password: CharArray): ByteArray? =
        crypto.openWithPassword(password, stored.salt.unb64(), stored.kdf, stored.key.unb64())

    /** The parsed file, or null when it is missing or not a vault file. */
    private fun readFile(): VaultFile? = runCatching {
        vaultJson.decodeFromString(VaultFile.serializer(), Files.readString(file))
            .takeIf { it.format == VAULT_FORMAT }
            ?.also { it.salt.unb64(); it.key.unb64() }
    }.getOrNull()

    private fun save(announce: Boolean = true) {
        val body = vaultJson.encodeToString(records.values.toList()).encodeToByteArray()
        // save needs header and dataKey to be set. create and rekey set them just before calling
        // it, and the other writes only run after open has set them.
        val sealed = checkNotNull(header).copy(body = crypto.seal(checkNotNull(dataKey), body).b64())
        body.fill(0)
        PrivateConfig.writePrivateFile(file, vaultJson.encodeToString(VaultFile.serializer(), sealed).encodeToByteArray())
        header = sealed
        if (announce) changed.tryEmit(Unit)
    }
}

/** The record [kind]/[id] decoded as [T], or null when there is none. */
inline fun <reified T> Vault.getAs(kind: String, id: String): T? =
    get(kind, id)?.let { vaultJson.decodeFromString<T>(it.data) }

/** Every record of [kind] decoded as [T]. */
inline fun <reified T> Vault.listAs(kind: String): List<T> =
    list(kind).map { vaultJson.decodeFromString<T>(it.data) }

/** Stores [value] as the record [kind]/[id]. */
inline fun <reified T> Vault.putAs(kind: String, id: String, value: T): VaultRecord =
    put(kind, id, vaultJson.encodeToString(value))
