package app.garrinor.ui.mobile

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBackupCodec
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.ui.sync.nowMillis
import app.garrinor.ui.vault.ExportOutcome
import app.garrinor.ui.vault.exportTextFile

/**
 * Check [password] against [vault], then export an encrypted or plaintext
 * backup. Returns `true` only when the password is right AND the file was
 * actually saved.
 */
suspend fun exportBackupDone(
    vault: Vault,
    password: CharArray,
    vaultCrypto: VaultCrypto,
    encrypt: Boolean,
): Boolean {
    // A wrong password stops here, before any backup is built or file written.
    if (!vault.verifyPassword(password)) return false
    val backup = VaultBackupCodec.export(vault, vaultCrypto, password, encrypt, { nowMillis().toString() })
    // Encrypted backups get the .skerryvault extension and plaintext ones .json.
    val fname = if (encrypt) "garrinor-backup-${nowMillis()}.skerryvault" else "garrinor-backup-${nowMillis()}.json"
    // Any outcome other than Saved yields false, just like a wrong password.
    return exportTextFile(fname, backup) == ExportOutcome.Saved
}
