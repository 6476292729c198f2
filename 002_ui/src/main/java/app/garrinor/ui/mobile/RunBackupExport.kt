package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.ui.vault.ExportOutcome

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Export backup sheet's confirm action. Runs [exportBackupDone] off the
 * main thread, clears [backupBusy], then closes [showExport] (saved), reports
 * [errPassword] (wrong password / failed save), or leaves it open (cancelled).
 */
internal suspend fun runBackupExport(
    errPassword: String,
    vault: Vault,
    password: CharArray,
    vaultCrypto: VaultCrypto,
    encrypt: Boolean,
    backupBusy: MutableState<Boolean>,
    showExport: MutableState<Boolean>,
    backupError: MutableState<String?>,
) {
    // The password check and backup encoding run on Dispatchers.Default; the state writes below
    // run after it returns.
    val outcome = withContext(Dispatchers.Default) { exportBackupDone(vault, password, vaultCrypto, encrypt) }
    // Cleared on every outcome so the sheet leaves its busy state.
    backupBusy.value = false
    if (outcome == ExportOutcome.Saved) {
        showExport.value = false
    } else if (outcome == null || outcome.worthReporting) {
        // A wrong password and a failed save both show the password message; a cancelled save
        // shows nothing.
        backupError.value = errPassword
    }
}
