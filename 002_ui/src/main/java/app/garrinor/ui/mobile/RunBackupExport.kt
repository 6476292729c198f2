package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultCrypto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Export backup sheet's confirm action. Runs [exportBackupDone] off the
 * main thread, clears [backupBusy], then either closes [showExport] (saved) or
 * reports [errPassword] (wrong password / unsaved file).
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
    val done = withContext(Dispatchers.Default) { exportBackupDone(vault, password, vaultCrypto, encrypt) }
    // Cleared on both outcomes so the sheet leaves its busy state.
    backupBusy.value = false
    if (done) {
        showExport.value = false
    } else {
        // The Boolean cannot tell a wrong password from an unsaved file, so both show the password
        // message.
        backupError.value = errPassword
    }
}
