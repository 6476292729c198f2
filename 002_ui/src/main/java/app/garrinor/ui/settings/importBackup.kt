/*
 * Applies a picked backup to the vault off the main thread, using the preview from pickBackupFile
 * when one exists and otherwise loading the stored bytes with the password. A wrong password or
 * corrupt file sets the matching error text and skips the apply. The busy flag is then cleared,
 * and the import dialog closes only after an apply.
 */
package app.garrinor.ui.settings

import androidx.compose.runtime.MutableState
import app.garrinor.shared.vault.BackupImportMode
import app.garrinor.shared.vault.BackupLoadResult
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBackupCodec
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.shared.vault.applyBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the picked backup (unless already previewed) and applies it with the chosen [mode]. */
internal suspend fun importBackup(
    preview: BackupLoadResult.Ok?,
    vaultCrypto: VaultCrypto,
    password: CharArray,
    errPassword: String,
    errCorrupted: String,
    importFileState: MutableState<ByteArray?>,
    backupErrorState: MutableState<String>,
    vault: Vault,
    mode: BackupImportMode,
    backupBusyState: MutableState<Boolean>,
    showImportState: MutableState<Boolean>,
) {
    val applied = withContext(Dispatchers.Default) {
        // The !! needs pickBackupFile to have stored the file bytes first, and it throws if none
        // were stored.
        val text = importFileState.value!!.decodeToString()
        val loaded = preview
            ?: when (val r = VaultBackupCodec.load(text, vaultCrypto, password)) {
                is BackupLoadResult.Ok -> r
                is BackupLoadResult.WrongPassword -> { backupErrorState.value = errPassword; null }
                is BackupLoadResult.Corrupted -> { backupErrorState.value = errCorrupted; null }
            }
        // -1 marks a failed load, so the check below leaves the dialog open.
        loaded?.let { applyBackup(vault, it.backup, mode) } ?: -1
    }
    backupBusyState.value = false
    if (applied >= 0) showImportState.value = false
}
