package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.AccountIdentity
import app.garrinor.shared.team.PeerKeys
import app.garrinor.shared.team.TeamClient

/**
 * This device's own account identity together with a lookup for a peer's
 * public keys.
 */
internal class SealingIdentity(
    val own: AccountIdentity,
    val peerKeys: suspend (SyncSession, TeamClient, String) -> PeerKeys,
)
