package app.garrinor.ui.mobile

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBackupCodec
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.ui.sync.nowMillis
import app.garrinor.ui.vault.ExportOutcome
import app.garrinor.ui.vault.exportTextFile

/**
 * Check [password] against [vault], then export an encrypted or plaintext
 * backup. Returns how the save ended, or `null` when the password is wrong.
 */
suspend fun exportBackupDone(
    vault: Vault,
    password: CharArray,
    vaultCrypto: VaultCrypto,
    encrypt: Boolean,
): ExportOutcome? {
    // A wrong password stops here, before any backup is built or file written.
    if (!vault.verifyPassword(password)) return null
    val backup = VaultBackupCodec.export(vault, vaultCrypto, password, encrypt, { nowMillis().toString() })
    // Encrypted backups get the .skerryvault extension and plaintext ones .json.
    val fname = if (encrypt) "garrinor-backup-${nowMillis()}.skerryvault" else "garrinor-backup-${nowMillis()}.json"
    return exportTextFile(fname, backup)
}
