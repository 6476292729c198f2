/*
 * Shows a dialog where the user checks and confirms a peer account's key fingerprint before acting
 * on it. ConfirmPeerKeyDialogFor loads the peer's trust state and the key verdict, keying the
 * verdict fetch on the account and a retry counter, and passes both to ConfirmPeerKeyDialog. That
 * dialog turns the verdict into a preview, an optional key-change notice and failure text, and
 * renders FingerprintCeremony once a preview exists. Confirm stays disabled while busy, while
 * there is no preview, or while a notice is shown and not yet acknowledged. Retry bumps the
 * counter, which restarts the fetch.
 */
package app.garrinor.ui.teams

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.shared.team.Pin
import app.garrinor.shared.team.pinNotice
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.StatusAnnouncer
import app.garrinor.ui.design.ToggleRow
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.lib_teams_invite_check_retry
import app.garrinor.ui.generated.resources.lib_teams_invite_fingerprint
import app.garrinor.ui.generated.resources.lib_teams_invite_key_changed_ack
import app.garrinor.ui.generated.resources.lib_teams_peer_check_failed
import app.garrinor.ui.generated.resources.lib_teams_peer_checking
import app.garrinor.ui.generated.resources.lib_teams_peer_confirm
import app.garrinor.ui.generated.resources.lib_teams_peer_confirm_action
import app.garrinor.ui.generated.resources.lib_teams_peer_verify
import app.garrinor.ui.generated.resources.lib_teams_your_fingerprint
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.theme.Garrinor

import org.jetbrains.compose.resources.stringResource

/** Fingerprint card: the peer's key fingerprint, an instruction for comparing it, an optional key-change
 * warning with its acknowledgement toggle, and optionally the user's own fingerprint. */
@Composable
fun FingerprintCeremony(
    fingerprint: String,
    instruction: String,
    notice: String?,
    acknowledged: Boolean,
    onAcknowledge: () -> Unit,
    ownFingerprint: String?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(7.dp))
            .background(Garrinor.colors.cyan.copy(alpha = 0.06f))
            .border(1.dp, Garrinor.colors.cyan14, RoundedCornerShape(7.dp))
            .padding(12.dp),
    ) {
        Txt(
            stringResource(Res.string.lib_teams_invite_fingerprint).uppercase(),
            color = Garrinor.colors.faint,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
        )
        // The compared fingerprint is rendered in the mono family from LocalFonts.current.
        Txt(
            fingerprint,
            modifier = Modifier.padding(top = 4.dp),
            color = Garrinor.colors.cyanBright,
            fontSize = 14.sp,
            fontFamily = LocalFonts.current.mono,
        )
        Txt(
            instruction,
            modifier = Modifier.padding(top = 8.dp),
            color = Garrinor.colors.dim,
            fontSize = 11.5.sp,
            lineHeight = 16.sp,
        )
        // The warning and its acknowledgement toggle appear only together; with a null notice,
        // acknowledged and onAcknowledge are ignored.
        if (notice != null) {
            Txt(
                notice,
                modifier = Modifier.padding(top = 8.dp),
                color = Garrinor.colors.amber,
                fontSize = 11.5.sp,
                lineHeight = 16.sp,
            )
            ToggleRow(
                stringResource(Res.string.lib_teams_invite_key_changed_ack),
                acknowledged,
                onAcknowledge,
                Modifier.padding(top = 8.dp),
                fontSize = 11.5.sp,
            )
        }
        // A null ownFingerprint omits this line; otherwise the resource string is formatted with
        // the fingerprint as its argument.
        if (ownFingerprint != null) {
            Txt(
                stringResource(Res.string.lib_teams_your_fingerprint, ownFingerprint),
                modifier = Modifier.padding(top = 8.dp),
                color = Garrinor.colors.faint,
                fontSize = 11.sp,
                fontFamily = LocalFonts.current.mono,
            )
        }
    }
}

/** The peer's key verdict from [TeamsCoordinator.peerKey]; null while the read is in flight.
 * Changing [attempt] re-fetches it. */
@Composable
internal fun rememberPeerKeyCheck(tc: TeamsCoordinator, accountId: String, attempt: Int): PeerKeyVerdict? =
    produceState<PeerKeyVerdict?>(null, accountId, attempt) {
        // produceState keeps its previous value when its keys change, so without this reset a
        // retry or an account switch would keep showing the old verdict until the new read
        // returns. Callers treat null as still checking.
        value = null
        // If accountId or attempt changes before this returns, the producer coroutine is cancelled
        // and its result is never assigned.
        value = tc.peerKey(accountId)
    }.value

/** Prompt to confirm a peer's account key: shows the account, its trust state and the key fingerprint
 * to compare; confirming hands the fetched preview to [onConfirm]. */
@Composable
fun ConfirmPeerKeyDialog(
    accountId: String,
    check: PeerKeyVerdict?,
    trust: PeerTrust,
    ownFingerprint: String?,
    busy: Boolean,
    onRetry: () -> Unit,
    onConfirm: (InvitePreview) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only a Ready verdict yields a preview; Failed and the in-flight null both leave it null.
    val preview = (check as? PeerKeyVerdict.Ready)?.preview
    // A changed key needs a deliberate acknowledgement of the warning before confirming.
    // Keyed on the preview's fingerprint so a different key clears the acknowledgement.
    var acknowledged by remember(preview?.fingerprint) { mutableStateOf(false) }
    // The notice comes from the preview's pinned state and fingerprint; null means no warning, so
    // no acknowledgement is required.
    val notice = preview?.let { pinNoticeText(pinNotice(it.pinned, it.fingerprint)) }
    // For example, busy false, a ready preview and a non-null notice with acknowledged false gives
    // disabled; ticking the toggle makes it enabled. Without a notice, a ready preview alone
    // enables confirm when not busy.
    val confirmDisabled = busy || preview == null || (notice != null && !acknowledged)
    val title = stringResource(Res.string.lib_teams_peer_confirm)
    // The failure line is the generic failed prefix followed by the reason text, joined by one
    // space.
    val failed = (check as? PeerKeyVerdict.Failed)?.let {
        "${stringResource(Res.string.lib_teams_peer_check_failed)} ${teamsFailureText(it.reason)}"
    }
    // The trust text may be null; in that case the line below is skipped and it is dropped from
    // the announcement.
    val state = peerTrustText(trust)
    TeamsDialogCard(onDismiss, title) {
        Txt(
            title,
            color = Garrinor.colors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.2).sp,
        )
        Txt(
            untrustedLabel(accountId),
            modifier = Modifier.padding(top = 4.dp),
            color = Garrinor.colors.dim,
            fontSize = 12.5.sp,
            fontFamily = LocalFonts.current.mono,
        )
        // Colour plus words: dim = confirmed, sunset = refused, amber = anything else.
        state?.let { line ->
            Txt(
                line,
                modifier = Modifier.padding(top = 10.dp),
                color = when (trust) {
                    // CONFIRMED and REFUSED get their own colours; every other trust value falls
                    // to amber.
                    PeerTrust.CONFIRMED -> Garrinor.colors.dim
                    PeerTrust.REFUSED -> Garrinor.colors.sunset
                    else -> Garrinor.colors.amber
                },
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
        // Announce the trust state, then the key-check state, for screen readers.
        StatusAnnouncer(
            listOfNotNull(
                state,
                when {
                    // Failure takes priority over the checking state, which takes priority over
                    // the fingerprint; the visible branch below uses the same order, so what is
                    // spoken matches what is shown.
                    failed != null -> failed
                    preview == null -> stringResource(Res.string.lib_teams_peer_checking)
                    else -> {
                        // When a notice exists it is appended after the fingerprint so
                        // screen-reader users hear the warning too.
                        val base = "${stringResource(Res.string.lib_teams_invite_fingerprint)} ${preview.fingerprint}"
                        if (notice != null) "$base $notice" else base
                    }
                },
            ).joinToString(" "),
        )
        // Exactly one of failure text, checking text or the fingerprint card is shown.
        when {
            failed != null -> Txt(
                failed,
                modifier = Modifier.padding(top = 12.dp),
                color = Garrinor.colors.amber,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            preview == null -> Txt(
                stringResource(Res.string.lib_teams_peer_checking),
                modifier = Modifier.padding(top = 12.dp),
                color = Garrinor.colors.dim,
                fontSize = 12.sp,
            )
            else -> FingerprintCeremony(
                preview.fingerprint,
                stringResource(Res.string.lib_teams_peer_verify),
                notice,
                acknowledged,
                { acknowledged = !acknowledged },
                ownFingerprint,
                Modifier.padding(top = 12.dp),
            )
        }
        // Buttons are pushed to the end of the row and spaced 10dp apart.
        Row(
            Modifier.fillMaxWidth().padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A failed check can be retried.
            if (check is PeerKeyVerdict.Failed) GhostButton(stringResource(Res.string.lib_teams_invite_check_retry), onRetry, color = Garrinor.colors.amber)
            CancelButton(stringResource(Res.string.shell_cancel), onDismiss, Modifier.testTag("form.cancel"))
            // preview?.let also guards the click itself, so onConfirm only ever receives a
            // non-null preview.
            PrimaryButton(stringResource(Res.string.lib_teams_peer_confirm_action), { preview?.let(onConfirm) }, Modifier.testTag("form.save"), enabled = !confirmDisabled)
        }
    }
}

/** Wires [ConfirmPeerKeyDialog] to [TeamsCoordinator]: loads the peer's trust state and key check and
 * re-fetches the check on retry. [busy] disables the confirm button. */
@Composable
fun ConfirmPeerKeyDialogFor(
    tc: TeamsCoordinator,
    accountId: String,
    busy: Boolean,
    onConfirm: (InvitePreview) -> Unit,
    onDismiss: () -> Unit,
) {
    // Bumped by a retry to re-fetch the key check; reset per account.
    var attempt by remember(accountId) { mutableIntStateOf(0) }
    // Trust from the peer's pin and whether it is among the refused peers; null while loading.
    val trust = produceState<PeerTrust?>(null, accountId) {
        // An account missing from the returned map is treated as having no pin.
        val pin = tc.peerPins(listOf(accountId))[accountId] ?: Pin.None
        // trusted is always passed as false here. refusedPeers is read once each time this
        // producer runs, which happens only when accountId changes.
        value = peerTrust(pin = pin, trusted = false, refused = accountId in tc.refusedPeers.value)
    }.value
    // While trust is still loading (null), the dialog shows UNKNOWN. ownFingerprint is read again
    // on every recomposition.
    return ConfirmPeerKeyDialog(
        accountId = accountId,
        check = rememberPeerKeyCheck(tc, accountId, attempt),
        trust = trust ?: PeerTrust.UNKNOWN,
        ownFingerprint = tc.ownFingerprint(),
        busy = busy,
        onRetry = { attempt++ },
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}
