package app.garrinor.ui.settings

import androidx.compose.runtime.MutableState
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBackupCodec
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.ui.sync.nowMillis
import app.garrinor.ui.vault.ExportOutcome
import app.garrinor.ui.vault.exportTextFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Verifies the password, builds the backup and writes it with [exportTextFile]. */
internal suspend fun exportBackup(
    errPassword: String,
    vault: Vault,
    password: CharArray,
    vaultCrypto: VaultCrypto,
    encrypt: Boolean,
    backupBusyState: MutableState<Boolean>,
    showExportState: MutableState<Boolean>,
    backupErrorState: MutableState<String>,
) {
    val done = withContext(Dispatchers.Default) {
        // A rejected password skips building the backup, so nothing is written.
        if (!vault.verifyPassword(password)) {
            false
        } else {
            val text = VaultBackupCodec.export(vault, vaultCrypto, password, encrypt) { nowMillis().toString() }
            val name = if (encrypt) "garrinor-backup-${nowMillis()}.skerryvault" else "garrinor-backup-${nowMillis()}.json"
            // Only a completed save counts; a save with any other ExportOutcome leaves the dialog
            // open.
            exportTextFile(name, text) == ExportOutcome.Saved
        }
    }
    backupBusyState.value = false
    // Every failure, including an unsaved file, shows the password error.
    if (done) showExportState.value = false else backupErrorState.value = errPassword
}
