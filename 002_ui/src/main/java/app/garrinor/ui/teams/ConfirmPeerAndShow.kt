package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.accountKeyFingerprint

/** Rereads the invitee's public key before confirming: the key that is about to receive a team
 *  key has to be the key the admin verified.  Any refusal is marked as the screen's error.
 */
internal suspend fun TeamsCoordinator.confirmPeerAndShow(
    client: TeamClient,
    session: SyncSession,
    verified: InvitePreview,
) {
    val keys = client.fetchPublicKey(session, verified.accountId)
    if (keys == null) {
        markError(TeamsFailure.NoRecipientKey)
        return
    }
    // Fresh keys must match the verified fingerprint, so a key swapped after verification never
    // receives the team key.
    if (accountKeyFingerprint(keys.sharing, keys.signing) != verified.fingerprint) {
        markError(TeamsFailure.RecipientKeyChanged)
        return
    }
    if (!vault.isUnlocked()) {
        markError(TeamsFailure.VaultLocked)
        return
    }
    // confirmShown yields a failure or null; only a failure is marked.
    confirmShown(verified.accountId, verified)?.let { markError(it) }
}
