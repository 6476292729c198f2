/*
 * Turns sync states into user-facing text. Failure reasons become fixed strings, status changes
 * become screen-reader announcements, a status plus the saved server becomes the account card
 * model, and a remote device's name becomes a display label. All wording comes from generated
 * string resources. Account ids and device names go through untrustedLabel before they reach any
 * text.
 */
package app.garrinor.ui.sync

import androidx.compose.runtime.Composable
import app.garrinor.shared.sync.RemoteDevice
import app.garrinor.ui.design.initialsOf
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sync_card_confirm
import app.garrinor.ui.generated.resources.sync_card_connected
import app.garrinor.ui.generated.resources.sync_card_local_subtitle
import app.garrinor.ui.generated.resources.sync_card_local_title
import app.garrinor.ui.generated.resources.sync_card_signed_out
import app.garrinor.ui.generated.resources.sync_fail_account_exists
import app.garrinor.ui.generated.resources.sync_fail_account_key_not_adopted
import app.garrinor.ui.generated.resources.sync_fail_account_not_found
import app.garrinor.ui.generated.resources.sync_fail_connect_failed
import app.garrinor.ui.generated.resources.sync_fail_local_vault_corrupted
import app.garrinor.ui.generated.resources.sync_fail_network
import app.garrinor.ui.generated.resources.sync_fail_pairing_code_expired
import app.garrinor.ui.generated.resources.sync_fail_pairing_code_invalid
import app.garrinor.ui.generated.resources.sync_fail_pairing_code_malformed
import app.garrinor.ui.generated.resources.sync_fail_pairing_failed
import app.garrinor.ui.generated.resources.sync_fail_protocol
import app.garrinor.ui.generated.resources.sync_fail_reconcile_required
import app.garrinor.ui.generated.resources.sync_fail_registration_refused_sign_in_failed
import app.garrinor.ui.generated.resources.sync_fail_rejected
import app.garrinor.ui.generated.resources.sync_fail_revoke_failed
import app.garrinor.ui.generated.resources.sync_fail_save_settings_failed
import app.garrinor.ui.generated.resources.sync_fail_server_error
import app.garrinor.ui.generated.resources.sync_fail_sync_failed
import app.garrinor.ui.generated.resources.sync_fail_too_many_requests
import app.garrinor.ui.generated.resources.sync_fail_unauthorized
import app.garrinor.ui.generated.resources.sync_fail_vault_locked
import app.garrinor.ui.generated.resources.sync_fail_vault_rekey_failed
import app.garrinor.ui.generated.resources.sync_fail_wrong_device_password
import app.garrinor.ui.generated.resources.sync_status_busy
import app.garrinor.ui.generated.resources.sync_status_configured
import app.garrinor.ui.generated.resources.sync_status_disabled
import app.garrinor.ui.generated.resources.sync_status_failed
import app.garrinor.ui.generated.resources.sync_status_needs_confirm
import app.garrinor.ui.generated.resources.sync_status_online
import java.net.URI
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** What went wrong, in words; the status's detail (the server's own text) is not shown. */
@Composable
fun syncFailureText(status: SyncStatus.Failed): String = stringResource(status.reason.text())

/**
 * Maps each reason to one fixed resource. Because this when is an expression with no else branch,
 * it must cover every reason, so a new SyncFailureReason will not compile until it gets a string
 * here.
 */
private fun SyncFailureReason.text(): StringResource = when (this) {
    SyncFailureReason.VaultLocked -> Res.string.sync_fail_vault_locked
    SyncFailureReason.Unauthorized -> Res.string.sync_fail_unauthorized
    SyncFailureReason.AccountNotFound -> Res.string.sync_fail_account_not_found
    SyncFailureReason.AccountExists -> Res.string.sync_fail_account_exists
    SyncFailureReason.PairingCodeExpired -> Res.string.sync_fail_pairing_code_expired
    SyncFailureReason.Network -> Res.string.sync_fail_network
    SyncFailureReason.Protocol -> Res.string.sync_fail_protocol
    SyncFailureReason.ConnectFailed -> Res.string.sync_fail_connect_failed
    SyncFailureReason.PairingCodeMalformed -> Res.string.sync_fail_pairing_code_malformed
    SyncFailureReason.PairingCodeInvalid -> Res.string.sync_fail_pairing_code_invalid
    SyncFailureReason.WrongDevicePassword -> Res.string.sync_fail_wrong_device_password
    SyncFailureReason.LocalVaultCorrupted -> Res.string.sync_fail_local_vault_corrupted
    SyncFailureReason.PairingFailed -> Res.string.sync_fail_pairing_failed
    SyncFailureReason.VaultRekeyFailed -> Res.string.sync_fail_vault_rekey_failed
    SyncFailureReason.AccountKeyNotAdopted -> Res.string.sync_fail_account_key_not_adopted
    SyncFailureReason.SaveSettingsFailed -> Res.string.sync_fail_save_settings_failed
    SyncFailureReason.SyncFailed -> Res.string.sync_fail_sync_failed
    SyncFailureReason.RevokeFailed -> Res.string.sync_fail_revoke_failed
    SyncFailureReason.Rejected -> Res.string.sync_fail_rejected
    SyncFailureReason.RegistrationRefusedSignInFailed -> Res.string.sync_fail_registration_refused_sign_in_failed
    SyncFailureReason.TooManyRequests -> Res.string.sync_fail_too_many_requests
    SyncFailureReason.ServerError -> Res.string.sync_fail_server_error
    SyncFailureReason.ReconcileRequired -> Res.string.sync_fail_reconcile_required
}

/** What a screen reader says when the sync status changes. */
@Composable
fun syncAnnouncement(status: SyncStatus): String = when (status) {
    // Every status has an announcement. Disabled and Busy are matched as single values and the
    // others by type. Online passes lastPushed and lastPulled as the string's two arguments, and
    // Failed nests the text from syncFailureText.
    SyncStatus.Disabled -> stringResource(Res.string.sync_status_disabled)
    is SyncStatus.Configured -> stringResource(Res.string.sync_status_configured)
    SyncStatus.Busy -> stringResource(Res.string.sync_status_busy)
    is SyncStatus.Online -> stringResource(Res.string.sync_status_online, status.lastPushed, status.lastPulled)
    is SyncStatus.NeedsPasswordReplaceConfirm -> stringResource(Res.string.sync_status_needs_confirm)
    is SyncStatus.Failed -> stringResource(Res.string.sync_status_failed, syncFailureText(status))
}

/**
 * The account card for [status]: the account and its server while linked, "not syncing"
 * otherwise (also without a status at all). [serverUrl] is the saved server, shown by its host.
 */
@Composable
fun accountCardModelLocalized(status: SyncStatus?, serverUrl: String?): AccountCardModel {
    fun host(url: String?) = url?.let { runCatching { URI(it).host }.getOrNull() ?: it }.orEmpty()
    // Online uses the serverUrl argument, while Configured and NeedsPasswordReplaceConfirm use the
    // URL carried in the status, and the replace question counts as not linked. Null, Disabled,
    // Busy and Failed all fall through to the local card with "?" as the initials.
    return when (status) {
        is SyncStatus.Online -> AccountCardModel(
            initialsOf(status.accountId), untrustedLabel(status.accountId),
            stringResource(Res.string.sync_card_connected, host(serverUrl)), connected = true, linked = true,
        )
        is SyncStatus.Configured -> AccountCardModel(
            initialsOf(status.accountId), untrustedLabel(status.accountId),
            stringResource(Res.string.sync_card_signed_out, host(status.serverUrl)), connected = false, linked = true,
        )
        is SyncStatus.NeedsPasswordReplaceConfirm -> AccountCardModel(
            initialsOf(status.accountId), untrustedLabel(status.accountId),
            stringResource(Res.string.sync_card_confirm, host(status.serverUrl)), connected = false, linked = false,
        )
        else -> AccountCardModel(
            "?", stringResource(Res.string.sync_card_local_title),
            stringResource(Res.string.sync_card_local_subtitle), connected = false, linked = false,
        )
    }
}

/** The name a device reported, made safe to show; [fallback] when it gave none. */
fun deviceLabel(device: RemoteDevice, fallback: String): String =
    device.name?.let(::untrustedLabel)?.takeIf { it.isNotBlank() } ?: fallback
