/*
 * Collects a pairing code (typed or scanned), a server and a new master password, then asks the
 * coordinator to join by pairing and waits for the sync status to turn Online. The form values are
 * local Compose state. The submit lambda checks the same ready flag that enables the button, and
 * it hands the join a char-array copy of the password that is wiped afterwards. The joining flag
 * both blocks a second submit and arms the effect that calls onJoined.
 */
package app.garrinor.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.sync.SyncSettings
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.pairing_join_back
import app.garrinor.ui.generated.resources.pairing_join_body
import app.garrinor.ui.generated.resources.pairing_join_code
import app.garrinor.ui.generated.resources.pairing_join_joining
import app.garrinor.ui.generated.resources.pairing_join_scan
import app.garrinor.ui.generated.resources.pairing_join_submit
import app.garrinor.ui.generated.resources.pairing_join_title
import app.garrinor.ui.generated.resources.sync_setup_server
import app.garrinor.ui.generated.resources.vault_err_mismatch
import app.garrinor.ui.generated.resources.vault_err_too_short
import app.garrinor.ui.generated.resources.vault_password
import app.garrinor.ui.generated.resources.vault_password_confirm
import app.garrinor.ui.sync.qr.QrScannerScreen
import app.garrinor.ui.sync.qr.qrScannerAvailable
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.vault.MIN_MASTER_PASSWORD_LENGTH
import app.garrinor.ui.vault.MasterPasswordIssue
import app.garrinor.ui.vault.SecretField
import app.garrinor.ui.vault.masterPasswordIssue
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Instead of a new vault, this device joins a sync account by the pairing code another device
 * shows (typed, or scanned where there is a camera): the vault is made with the account's key
 * under the master password chosen here. [onJoined] runs once sync is online; [onBack] returns to
 * creating a vault.
 */
@Composable
internal fun PairingJoinCard(sync: SyncCoordinator, onJoined: () -> Unit, onBack: () -> Unit) {
    val status by sync.status.collectAsState()
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // Prefilled with the default server when there is one, otherwise empty.
    var server by remember { mutableStateOf(SyncSettings.defaultServerUrl().orEmpty()) }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<SyncFailureReason?>(null) }
    var joining by remember { mutableStateOf(false) }
    // Keyed on both status and joining, so it reruns when either changes. onJoined fires only
    // after this card has started a join, so an Online status seen while joining is false does
    // nothing.
    LaunchedEffect(status, joining) { if (joining && pairingJoinedOnline(status)) onJoined() }

    // The scanner takes over the whole card. A result overwrites the code, and both result and
    // cancel return to the form with the other fields kept.
    if (scanning) {
        QrScannerScreen(onResult = { code = it; scanning = false }, onCancel = { scanning = false })
        return
    }
    val issue = masterPasswordIssue(password)
    // A non-blank code, a password with no issue and an equal confirm give true. Any of these
    // missing, or a join already in progress, gives false.
    val ready = code.isNotBlank() && issue == null && password == confirm && !joining
    // Shared by both password fields and the join button, so a submit from a field goes through
    // the same ready check and does nothing when it fails.
    val submit = {
        if (ready) {
            joining = true
            failure = null
            // The join gets a copy of the password, which the finally block zeroes whether
            // joinByPairing returns or throws.
            val typed = password.toCharArray()
            scope.launch {
                try {
                    // A non-null reason is shown under the form. Otherwise joining stays true only
                    // if the status is already Online, which lets the effect above finish the
                    // join.
                    failure = sync.joinByPairing(code, server, typed)
                    // Joined only once online; a failure lets the form be used again.
                    if (failure != null || !pairingOnlineAfterJoin(sync.status.value)) joining = false
                } finally {
                    typed.fill('\u0000')
                }
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Txt(stringResource(Res.string.pairing_join_title), color = Garrinor.colors.text, fontSize = 14.sp)
        Txt(stringResource(Res.string.pairing_join_body), color = Garrinor.colors.dim, fontSize = 12.sp, lineHeight = 17.sp)
        ModalTextField(code, { code = it }, stringResource(Res.string.pairing_join_code), leadingIcon = "qr_code")
        if (qrScannerAvailable) GhostButton(stringResource(Res.string.pairing_join_scan), { scanning = true }, icon = "qr_code_scanner")
        ModalTextField(server, { server = it }, stringResource(Res.string.sync_setup_server), leadingIcon = "dns", keyboardType = KeyboardType.Uri)
        SecretField(password, { password = it }, stringResource(Res.string.vault_password), submit)
        // Only the too-short issue gets a line here; any other issue still keeps ready false.
        if (issue == MasterPasswordIssue.TooShort) {
            Txt(stringResource(Res.string.vault_err_too_short, MIN_MASTER_PASSWORD_LENGTH), color = Garrinor.colors.dim, fontSize = 12.sp)
        }
        SecretField(confirm, { confirm = it }, stringResource(Res.string.vault_password_confirm), submit)
        // The mismatch line waits until something has been typed into the confirm field.
        if (confirm.isNotEmpty() && confirm != password) {
            Txt(stringResource(Res.string.vault_err_mismatch), color = Garrinor.colors.dim, fontSize = 12.sp)
        }
        if (joining) Txt(stringResource(Res.string.pairing_join_joining), color = Garrinor.colors.dim, fontSize = 12.sp)
        // The reason is wrapped in SyncStatus.Failed only to reuse syncFailureText.
        failure?.let { Txt(syncFailureText(SyncStatus.Failed(it)), Modifier.padding(top = 4.dp), Garrinor.colors.danger, 12.5.sp) }
        PrimaryButton(stringResource(Res.string.pairing_join_submit), submit, enabled = ready)
        CancelButton(stringResource(Res.string.pairing_join_back), onBack)
    }
}
