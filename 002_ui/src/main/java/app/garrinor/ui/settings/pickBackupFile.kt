/*
 * Starts an import: the user picks a file and it is loaded without a password. An Ok result stores
 * the bytes and the preview for importBackup, a WrongPassword result stores only the bytes for a
 * later load with the password, and a corrupt file sets the error and closes the dialog.
 */
package app.garrinor.ui.settings

import androidx.compose.runtime.MutableState
import app.garrinor.shared.vault.BackupLoadResult
import app.garrinor.shared.vault.VaultBackupCodec
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.ui.vault.importTextFile

/** Opens the picker and loads the chosen backup; closes the dialog when cancelled or corrupted. */
internal suspend fun pickBackupFile(
    importTitle: String,
    vaultCrypto: VaultCrypto,
    errCorrupted: String,
    importFileState: MutableState<ByteArray?>,
    importPreviewState: MutableState<BackupLoadResult.Ok?>,
    backupErrorState: MutableState<String>,
    showImportState: MutableState<Boolean>,
) {
    val picked = importTextFile(importTitle)
    if (picked == null) {
        showImportState.value = false
        return
    }
    when (val r = VaultBackupCodec.load(picked.text, vaultCrypto, null)) {
        is BackupLoadResult.Ok -> {
            // encodeToByteArray writes UTF-8, so decodeToString in importBackup gives back the
            // same text.
            importFileState.value = picked.text.encodeToByteArray()
            importPreviewState.value = r
        }
        is BackupLoadResult.WrongPassword -> { importFileState.value = picked.text.encodeToByteArray() }
        is BackupLoadResult.Corrupted -> { backupErrorState.value = errCorrupted; showImportState.value = false }
    }
}
