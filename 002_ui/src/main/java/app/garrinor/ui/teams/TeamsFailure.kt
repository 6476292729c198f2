/*
 * Turns whatever a team operation throws into a TeamsFailure, ranks those failures so that several
 * steps can be reduced to the worst one, and maps failures, peer trust and key-change notices to
 * display text. failureOf runs one step and yields null or the toFailure of what it threw.
 * moreSerious combines two such results, and keptByTheMember reads the combined result of a key
 * rotation. TeamsError pairs the chosen failure with a count for the coordinator's error state,
 * and afterOp bumps the counter that views key their reloads on. The other helpers decide what a
 * team screen offers: how far a peer is trusted, which roles a role may hand out, and which
 * destructive step awaits confirmation.
 */
package app.garrinor.ui.teams

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.garrinor.shared.sync.SyncHttpException
import app.garrinor.shared.team.Pin
import app.garrinor.shared.team.PinNotice
import app.garrinor.shared.team.TeamRole
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.lib_teams_fail_conflict
import app.garrinor.ui.generated.resources.lib_teams_fail_network
import app.garrinor.ui.generated.resources.lib_teams_fail_no_key
import app.garrinor.ui.generated.resources.lib_teams_fail_no_recipient_key
import app.garrinor.ui.generated.resources.lib_teams_fail_not_allowed
import app.garrinor.ui.generated.resources.lib_teams_fail_not_connected
import app.garrinor.ui.generated.resources.lib_teams_fail_not_found
import app.garrinor.ui.generated.resources.lib_teams_fail_protocol
import app.garrinor.ui.generated.resources.lib_teams_fail_recipient_key_changed
import app.garrinor.ui.generated.resources.lib_teams_fail_rejected
import app.garrinor.ui.generated.resources.lib_teams_fail_server
import app.garrinor.ui.generated.resources.lib_teams_fail_vault_locked
import app.garrinor.ui.generated.resources.lib_teams_key_changed
import app.garrinor.ui.generated.resources.lib_teams_peer_confirmed
import app.garrinor.ui.generated.resources.lib_teams_peer_refused
import app.garrinor.ui.generated.resources.lib_teams_peer_unknown
import app.garrinor.ui.sync.elideFingerprint
import java.io.IOException
import kotlinx.coroutines.CancellationException
import org.jetbrains.compose.resources.stringResource

/** Why a team operation failed, least serious first: [moreSerious] keeps the later one. */
enum class TeamsFailure {
    /** A recipient has published no key, so it was left out. */
    NoRecipientKey,

    /** A recipient's key no longer matches its pin, so it was left out. */
    RecipientKeyChanged,
    /**
     * toFailure yields this for an HTTP 404. Declaration order is the severity order that
     * moreSerious compares, so a new constant must be placed at its rank, not simply appended.
     */
    NotFound,
    /**
     * Any HTTP status that toFailure does not map elsewhere, for example 400 or 422.
     */
    Rejected,
    /**
     * HTTP 401 or 403 in toFailure.
     */
    NotAllowed,

    /** The server moved on (a key epoch, an existing id); reread and try again. */
    Conflict,
    /**
     * toFailure's fallback for any exception that is neither a TeamsFailureException, an HTTP
     * error nor an IOException.
     */
    Protocol,
    /**
     * Any HTTP status from 500 through 599.
     */
    ServerError,
    /**
     * Any IOException that is not a SyncHttpException.
     */
    Network,

    /** This device holds no key for the team or scope. */
    NoKey,
    /**
     * toFailure yields this and NotConnected only when a TeamsFailureException carries them; being
     * declared last, NotConnected outranks every other failure.
     */
    VaultLocked,
    NotConnected,
}

/** A failure as the coordinator shows it: [unrotated] keys a removed member can still read. */
data class TeamsError(val failure: TeamsFailure, val unrotated: Int = 0)

/** Carries a [TeamsFailure] out of a team operation. */
internal class TeamsFailureException(val failure: TeamsFailure) : RuntimeException(failure.name)

/**
 * The order of the branches matters: a TeamsFailureException keeps its own failure, and the HTTP
 * check comes before the IOException check. For example, status 502 gives ServerError, 409 gives
 * Conflict and 418 gives Rejected.
 */
internal fun Throwable.toFailure(): TeamsFailure = when (this) {
    is TeamsFailureException -> failure
    is SyncHttpException -> when (status) {
        401, 403 -> TeamsFailure.NotAllowed
        404 -> TeamsFailure.NotFound
        409 -> TeamsFailure.Conflict
        in 500..599 -> TeamsFailure.ServerError
        else -> TeamsFailure.Rejected
    }
    is IOException -> TeamsFailure.Network
    else -> TeamsFailure.Protocol
}

/** Whether a failed rotation left the key with the removed member: only a left-out recipient doesn't. */
internal fun TeamsFailure?.keptByTheMember(): Boolean =
    this != null && this != TeamsFailure.NoRecipientKey && this != TeamsFailure.RecipientKeyChanged

/**
 * Null counts as "no failure", so null.moreSerious(Network) is Network and
 * NotFound.moreSerious(null) is NotFound. Between two failures the one declared later wins:
 * NotFound.moreSerious(Network) is Network. On a tie the receiver is kept.
 */
internal fun TeamsFailure?.moreSerious(other: TeamsFailure?): TeamsFailure? =
    if (this == null || (other != null && other > this)) other else this

/** Runs [block]; the failure it threw, or null. Cancellation passes. */
internal suspend fun failureOf(block: suspend () -> Unit): TeamsFailure? = try {
    block()
    null
} catch (e: CancellationException) {
    // kotlinx CancellationException is an IllegalStateException, so without this branch the
    // Exception handler below would catch a cancelled coroutine and report it as Protocol. Errors
    // that are not Exceptions are not caught at all.
    throw e
} catch (e: Exception) {
    e.toFailure()
}

/**
 * The when is exhaustive, so adding a TeamsFailure constant will not compile until it gets a
 * string here.
 */
@Composable
fun teamsFailureText(failure: TeamsFailure): String = stringResource(
    when (failure) {
        TeamsFailure.NoRecipientKey -> Res.string.lib_teams_fail_no_recipient_key
        TeamsFailure.RecipientKeyChanged -> Res.string.lib_teams_fail_recipient_key_changed
        TeamsFailure.NotFound -> Res.string.lib_teams_fail_not_found
        TeamsFailure.Rejected -> Res.string.lib_teams_fail_rejected
        TeamsFailure.NotAllowed -> Res.string.lib_teams_fail_not_allowed
        TeamsFailure.Conflict -> Res.string.lib_teams_fail_conflict
        TeamsFailure.Protocol -> Res.string.lib_teams_fail_protocol
        TeamsFailure.ServerError -> Res.string.lib_teams_fail_server
        TeamsFailure.Network -> Res.string.lib_teams_fail_network
        TeamsFailure.NoKey -> Res.string.lib_teams_fail_no_key
        TeamsFailure.VaultLocked -> Res.string.lib_teams_fail_vault_locked
        TeamsFailure.NotConnected -> Res.string.lib_teams_fail_not_connected
    },
)

/** A destructive team operation awaiting confirmation. */
sealed interface TeamsConfirm {
    // Each variant carries the ids that the confirmed action needs; TeamsView picks the dialog
    // title from the variant.
    data class Leave(val teamId: String) : TeamsConfirm

    data class Delete(val teamId: String) : TeamsConfirm

    data class Remove(val teamId: String, val accountId: String) : TeamsConfirm

    data class DeleteScope(val teamId: String, val scopeId: String) : TeamsConfirm
}

/** How far this device trusts a peer's key. */
enum class PeerTrust { CONFIRMED, REFUSED, UNKNOWN }

/**
 * Refusal is checked first and wins over both trust and a pin. For example, refused = true with a
 * Pin.Pinned gives REFUSED, while refused = false with trusted = false but Pin.Pinned gives
 * CONFIRMED.
 */
fun peerTrust(pin: Pin, trusted: Boolean, refused: Boolean): PeerTrust = when {
    refused -> PeerTrust.REFUSED
    trusted || pin is Pin.Pinned -> PeerTrust.CONFIRMED
    else -> PeerTrust.UNKNOWN
}

/**
 * One string resource for each trust level, chosen by an exhaustive when.
 */
@Composable
fun peerTrustText(trust: PeerTrust): String? = stringResource(
    when (trust) {
        PeerTrust.CONFIRMED -> Res.string.lib_teams_peer_confirmed
        PeerTrust.REFUSED -> Res.string.lib_teams_peer_refused
        PeerTrust.UNKNOWN -> Res.string.lib_teams_peer_unknown
    },
)

/** The key-change warning for [notice]; null without one. */
@Composable
fun pinNoticeText(notice: PinNotice?): String? =
    notice?.let { stringResource(Res.string.lib_teams_key_changed, elideFingerprint(it.pinned)) }

/** The roles this role may give others, lowest last; none for members and viewers. */
fun TeamRole.assignableRoles(): List<TeamRole> = if (manages) TeamRole.entries.filter { it > this } else emptyList()

/** Bumps [tick] after an operation, so views that key on it read again. */
internal fun afterOp(tick: MutableState<Int>) {
    // Writing a snapshot state recomposes its readers, and the remember and produceState calls in
    // TeamsView that take tick.value as a key run again.
    tick.value++
}
