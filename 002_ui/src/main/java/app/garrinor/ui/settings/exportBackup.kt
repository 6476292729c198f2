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
    // Null when the password was rejected.
    val outcome = withContext(Dispatchers.Default) {
        // A rejected password skips building the backup, so nothing is written.
        if (!vault.verifyPassword(password)) {
            null
        } else {
            val text = VaultBackupCodec.export(vault, vaultCrypto, password, encrypt) { nowMillis().toString() }
            val name = if (encrypt) "garrinor-backup-${nowMillis()}.skerryvault" else "garrinor-backup-${nowMillis()}.json"
            // Only a completed save counts; a save with any other ExportOutcome leaves the dialog
            // open.
            exportTextFile(name, text)
        }
    }
    backupBusyState.value = false
    // A rejected password or a failed save shows the password error; a cancelled save none.
    when {
        outcome == ExportOutcome.Saved -> showExportState.value = false
        outcome == null || outcome.worthReporting -> backupErrorState.value = errPassword
    }
}
