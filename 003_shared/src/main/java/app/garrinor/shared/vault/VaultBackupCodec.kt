/*
 * Turns a vault's records into backup text and back. Export wraps vault.list() in a VaultBackup
 * and encodes it as JSON. With encryption, that JSON is sealed under a password key and wrapped in
 * a SealedBackup that keeps the KDF limits and salt beside it. Load reads only the `format` field
 * to pick a path, and turns any parse or decode failure into Corrupted. applyBackup writes a
 * loaded backup's records into a vault according to the import mode.
 */
package app.garrinor.shared.vault

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Load matches these values exactly, so any other value reads as Corrupted.
 */
private const val PLAIN_FORMAT = "garrinor-backup"
private const val SEALED_FORMAT = "garrinor-backup-encrypted"

/** The records of a vault as a backup carries them, with the stamp it was exported under. */
@Serializable
data class VaultBackup(
    val format: String = PLAIN_FORMAT,
    val version: Int = 1,
    val exportedAt: String,
    val records: List<VaultRecord>,
)

/** An encrypted backup: [data] is a [VaultBackup] sealed under a key from the master password. */
@Serializable
private data class SealedBackup(
    val format: String = SEALED_FORMAT,
    val version: Int = 1,
    val exportedAt: String,
    val kdf: KdfParams,
    val salt: String,
    val data: String,
)

/** What reading a backup file gave. */
sealed interface BackupLoadResult {
    data class Ok(val backup: VaultBackup) : BackupLoadResult

    /** An encrypted backup, and no password or the wrong one was given. */
    data object WrongPassword : BackupLoadResult

    data object Corrupted : BackupLoadResult
}

/** How [applyBackup] treats records already in the vault. */
enum class BackupImportMode {
    /** Keeps them; a backup record wins only over an older record with the same kind and id. */
    Merge,

    /** Drops them all first. */
    Replace,
}

/**
 * Backups as text. Either flavour is a JSON object whose `format` says what it is, so a file can
 * be told apart without its name or a password.
 */
object VaultBackupCodec {
    /** Every record of [vault]; sealed under [password] when [encrypt], else plain JSON. */
    fun export(vault: Vault, crypto: VaultCrypto, password: CharArray, encrypt: Boolean, stamp: () -> String): String {
        // The stamp is taken once, so the sealed wrapper repeats the inner backup's exportedAt.
        val backup = VaultBackup(exportedAt = stamp(), records = vault.list())
        val plain = vaultJson.encodeToString(backup)
        if (!encrypt) return plain
        // Each export gets a new salt, and kdf is stored so that load derives the key with these
        // limits rather than the crypto's current ones.
        val (salt, data) = crypto.sealWithPassword(password, plain.encodeToByteArray())
        return vaultJson.encodeToString(
            SealedBackup(exportedAt = backup.exportedAt, kdf = crypto.kdf, salt = salt.b64(), data = data.b64()),
        )
    }

    /** Reads [text]; an encrypted backup needs [password], and without it gives [BackupLoadResult.WrongPassword]. */
    fun load(text: String, crypto: VaultCrypto, password: CharArray?): BackupLoadResult = runCatching {
        when (vaultJson.parseToJsonElement(text).jsonObject["format"]?.jsonPrimitive?.contentOrNull) {
            PLAIN_FORMAT -> BackupLoadResult.Ok(vaultJson.decodeFromString<VaultBackup>(text))
            SEALED_FORMAT -> {
                val sealed = vaultJson.decodeFromString<SealedBackup>(text)
                // The password is checked after the wrapper decodes, so a malformed sealed file is
                // Corrupted even without a password.
                if (password == null) return BackupLoadResult.WrongPassword
                // A null result covers both a wrong password and altered data, so both report
                // WrongPassword.
                val plain = crypto.openWithPassword(password, sealed.salt.unb64(), sealed.kdf, sealed.data.unb64())
                    ?: return BackupLoadResult.WrongPassword
                BackupLoadResult.Ok(vaultJson.decodeFromString<VaultBackup>(plain.decodeToString()))
            }
            else -> BackupLoadResult.Corrupted
        }
    }.getOrDefault(BackupLoadResult.Corrupted)
}

/** Writes [backup]'s records into [vault] by [mode]; returns how many were written. */
fun applyBackup(vault: Vault, backup: VaultBackup, mode: BackupImportMode): Int {
    val incoming = when (mode) {
        BackupImportMode.Replace -> backup.records
        // Example: a backup record stamped 200 replaces a stored one at 100, while equal stamps
        // keep the stored record.
        BackupImportMode.Merge -> backup.records.filter { r ->
            vault.get(r.kind, r.id).let { it == null || it.updatedAt < r.updatedAt }
        }
    }
    vault.putAll(incoming, replacing = mode == BackupImportMode.Replace)
    // In Merge the count leaves out records skipped as not newer.
    return incoming.size
}
