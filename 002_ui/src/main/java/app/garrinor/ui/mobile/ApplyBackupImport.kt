package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState

import app.garrinor.shared.vault.applyBackup
import app.garrinor.shared.vault.BackupImportMode
import app.garrinor.shared.vault.BackupLoadResult
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBackupCodec
import app.garrinor.shared.vault.VaultCrypto

/**
 * Apply the backup in [importFile] to [vault] with [mode]. Uses [preview] when
 * it is already decoded, otherwise loads the file with [password]; a wrong
 * password reports [errPassword] and a corrupted file [errCorrupted].
 * Returns the result of `applyBackup`, or `-1` when nothing was applied.
 */
suspend fun applyBackupImport(
    preview: BackupLoadResult.Ok?,
    vaultCrypto: VaultCrypto,
    password: CharArray,
    errPassword: String,
    errCorrupted: String,
    importFile: MutableState<String?>,
    backupError: MutableState<String?>,
    vault: Vault,
    mode: BackupImportMode,
): Int {
    // Precondition: a file must be selected; a null here throws.
    val text = importFile.value!!
    val loaded =
        preview ?: when (val res = VaultBackupCodec.load(text, vaultCrypto, password)) {
            is BackupLoadResult.Ok -> res
            is BackupLoadResult.WrongPassword -> {
                backupError.value = errPassword
                null
            }
            is BackupLoadResult.Corrupted -> {
                backupError.value = errCorrupted
                null
            }
        }
    // -1 means nothing was applied; in that case backupError was set by one of the failure
    // branches above.
    return loaded?.let { applyBackup(vault, it.backup, mode) } ?: -1
}
