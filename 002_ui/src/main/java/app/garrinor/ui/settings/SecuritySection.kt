package app.garrinor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.vault.BackupImportMode
import app.garrinor.shared.vault.BackupLoadResult
import app.garrinor.shared.vault.SecurityEvent
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.ui.app.AutoLock
import app.garrinor.ui.app.DesktopSettingsState
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalRunbooks
import app.garrinor.ui.app.LocalSecurityLog
import app.garrinor.ui.app.LocalSnippets
import app.garrinor.ui.app.LocalTunnels
import app.garrinor.ui.app.LocalVault
import app.garrinor.ui.app.LocalVaultCrypto
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.DialogCard
import app.garrinor.ui.design.FilterChipRow
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.ToggleRow
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.settings_autolock_minutes
import app.garrinor.ui.generated.resources.settings_autolock_never
import app.garrinor.ui.generated.resources.settings_backup_corrupted
import app.garrinor.ui.generated.resources.settings_backup_encrypt
import app.garrinor.ui.generated.resources.settings_backup_export
import app.garrinor.ui.generated.resources.settings_backup_export_button
import app.garrinor.ui.generated.resources.settings_backup_export_desc
import app.garrinor.ui.generated.resources.settings_backup_import
import app.garrinor.ui.generated.resources.settings_backup_import_button
import app.garrinor.ui.generated.resources.settings_backup_import_password
import app.garrinor.ui.generated.resources.settings_backup_import_title
import app.garrinor.ui.generated.resources.settings_backup_mode_merge
import app.garrinor.ui.generated.resources.settings_backup_mode_replace
import app.garrinor.ui.generated.resources.settings_cancel
import app.garrinor.ui.generated.resources.settings_event_biometric_off
import app.garrinor.ui.generated.resources.settings_event_biometric_on
import app.garrinor.ui.generated.resources.settings_event_created
import app.garrinor.ui.generated.resources.settings_event_locked
import app.garrinor.ui.generated.resources.settings_event_password_changed
import app.garrinor.ui.generated.resources.settings_event_reset
import app.garrinor.ui.generated.resources.settings_event_unlock_failed
import app.garrinor.ui.generated.resources.settings_event_unlocked
import app.garrinor.ui.generated.resources.settings_security_autolock
import app.garrinor.ui.generated.resources.settings_security_autolock_desc
import app.garrinor.ui.generated.resources.settings_security_backups
import app.garrinor.ui.generated.resources.settings_security_log
import app.garrinor.ui.generated.resources.settings_security_log_empty
import app.garrinor.ui.generated.resources.vault_err_wrong_password
import app.garrinor.ui.generated.resources.vault_password
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.vault.SecretField
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/** Security: when the vault locks itself, backups of it, and its recent events ([recentEvents] when given, else the log's). */
@Composable
internal fun SecuritySection(settings: DesktopSettingsState, recentEvents: (suspend () -> List<SecurityEvent>)? = null) {
    SettingChoiceRow(
        stringResource(Res.string.settings_security_autolock),
        stringResource(Res.string.settings_security_autolock_desc),
        settings.autoLock, AutoLock.entries,
        { lock ->
            lock.idleMs?.let { stringResource(Res.string.settings_autolock_minutes, (it / 60_000).toInt()) }
                ?: stringResource(Res.string.settings_autolock_never)
        },
        settings::chooseAutoLock,
    )
    val vault = LocalVault.current
    val crypto = LocalVaultCrypto.current
    if (vault != null && crypto != null) Backups(vault, crypto)
    val log = LocalSecurityLog.current
    (recentEvents ?: remember(log) { log?.let { suspend { withContext(Dispatchers.IO) { it.recent(8) } } } })?.let { RecentEvents(it) }
}

/** Export and import of the vault, through the settings' backup steps. */
@Composable
private fun Backups(vault: Vault, crypto: VaultCrypto) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val showExport = remember { mutableStateOf(false) }
    val showImport = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val importFile = remember { mutableStateOf<ByteArray?>(null) }
    val importPreview = remember { mutableStateOf<BackupLoadResult.Ok?>(null) }
    val errPassword = stringResource(Res.string.vault_err_wrong_password)
    val errCorrupted = stringResource(Res.string.settings_backup_corrupted)
    val importTitle = stringResource(Res.string.settings_backup_import_title)
    val hosts = LocalHosts.current
    val tunnels = LocalTunnels.current
    val snippets = LocalSnippets.current
    val runbooks = LocalRunbooks.current

    SectionLabel(stringResource(Res.string.settings_security_backups))
    Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GhostButton(stringResource(Res.string.settings_backup_export), onClick = {
            error.value = ""
            showExport.value = true
        }, icon = "file_upload")
        GhostButton(stringResource(Res.string.settings_backup_import), onClick = {
            error.value = ""
            importFile.value = null
            importPreview.value = null
            showImport.value = true
            scope.launch { pickBackupFile(importTitle, crypto, errCorrupted, importFile, importPreview, error, showImport) }
        }, icon = "file_download")
    }
    // A backup that can't be read closes the import; its message stays here.
    if (!showExport.value && !showImport.value) ErrorLine(error.value)

    if (showExport.value) {
        var password by remember { mutableStateOf("") }
        var encrypt by remember { mutableStateOf(true) }
        val export = {
            if (!busy.value && password.isNotEmpty()) {
                busy.value = true
                error.value = ""
                val secret = password.toCharArray()
                scope.launch {
                    try {
                        exportBackup(errPassword, vault, secret, crypto, encrypt, busy, showExport, error)
                    } finally {
                        secret.fill('\u0000')
                    }
                }
            }
        }
        BackupDialog(stringResource(Res.string.settings_backup_export), { showExport.value = false }) {
            DialogText(stringResource(Res.string.settings_backup_export_desc))
            SecretField(password, { password = it }, stringResource(Res.string.vault_password)) { export() }
            ToggleRow(stringResource(Res.string.settings_backup_encrypt), encrypt, { encrypt = !encrypt })
            ErrorLine(error.value)
            DialogActions(showExport, stringResource(Res.string.settings_backup_export_button), !busy.value && password.isNotEmpty(), export)
        }
    }

    if (showImport.value && importFile.value != null) {
        var password by remember { mutableStateOf("") }
        var mode by remember { mutableStateOf(BackupImportMode.Merge) }
        val preview = importPreview.value
        val ready = !busy.value && (preview != null || password.isNotEmpty())
        val import = {
            if (ready) {
                busy.value = true
                error.value = ""
                val secret = password.toCharArray()
                scope.launch {
                    try {
                        importBackup(preview, crypto, secret, errPassword, errCorrupted, importFile, error, vault, mode, busy, showImport)
                        // The lists read the vault again, as after an unlock, so the restored entries show at once.
                        hosts?.reload()
                        tunnels?.reload()
                        snippets?.reload()
                        runbooks?.reload()
                    } finally {
                        secret.fill('\u0000')
                    }
                }
            }
        }
        BackupDialog(stringResource(Res.string.settings_backup_import_title), { showImport.value = false }) {
            // Only an encrypted backup needs the password it was made with.
            if (preview == null) {
                DialogText(stringResource(Res.string.settings_backup_import_password))
                SecretField(password, { password = it }, stringResource(Res.string.vault_password)) { import() }
            }
            FilterChipRow(BackupImportMode.entries, mode, { mode = it }) {
                stringResource(
                    when (it) {
                        BackupImportMode.Merge -> Res.string.settings_backup_mode_merge
                        BackupImportMode.Replace -> Res.string.settings_backup_mode_replace
                    },
                )
            }
            ErrorLine(error.value)
            DialogActions(showImport, stringResource(Res.string.settings_backup_import_button), ready, import)
        }
    }
}

/** A backup dialog's card over the settings. */
@Composable
private fun BackupDialog(title: String, onDismiss: () -> Unit, body: @Composable ColumnScope.() -> Unit) =
    DialogCard(title, onDismiss, spacing = 12.dp, body = body)

@Composable
private fun DialogText(text: String) {
    Txt(text, color = Garrinor.colors.dim, fontSize = 12.5.sp, lineHeight = 18.sp)
}

@Composable
private fun DialogActions(open: MutableState<Boolean>, confirmLabel: String, enabled: Boolean, onConfirm: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CancelButton(stringResource(Res.string.settings_cancel), { open.value = false })
        PrimaryButton(confirmLabel, onConfirm, enabled = enabled)
    }
}

@Composable
private fun ErrorLine(text: String) {
    if (text.isNotEmpty()) Txt(text, color = Garrinor.colors.danger, fontSize = 12.5.sp)
}

/** The newest events of the security log, newest first. */
@Composable
private fun RecentEvents(load: suspend () -> List<SecurityEvent>) {
    var events by remember(load) { mutableStateOf<List<SecurityEvent>?>(null) }
    LaunchedEffect(load) { events = load() }
    SectionLabel(stringResource(Res.string.settings_security_log))
    val shown = events ?: return
    if (shown.isEmpty()) {
        Txt(stringResource(Res.string.settings_security_log_empty), color = Garrinor.colors.faint, fontSize = 12.sp)
        return
    }
    val format = remember {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withZone(ZoneId.systemDefault())
    }
    shown.forEach { event ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Txt(stringResource(event.kind.label()), Modifier.weight(1f), fontSize = 12.5.sp)
            Txt(format.format(Instant.ofEpochMilli(event.at)), color = Garrinor.colors.faint, fontSize = 12.sp)
        }
    }
}

private fun SecurityEvent.Kind.label() = when (this) {
    SecurityEvent.Kind.VaultCreated -> Res.string.settings_event_created
    SecurityEvent.Kind.Unlocked -> Res.string.settings_event_unlocked
    SecurityEvent.Kind.UnlockFailed -> Res.string.settings_event_unlock_failed
    SecurityEvent.Kind.Locked -> Res.string.settings_event_locked
    SecurityEvent.Kind.PasswordChanged -> Res.string.settings_event_password_changed
    SecurityEvent.Kind.VaultReset -> Res.string.settings_event_reset
    SecurityEvent.Kind.BiometricEnabled -> Res.string.settings_event_biometric_on
    SecurityEvent.Kind.BiometricDisabled -> Res.string.settings_event_biometric_off
}
