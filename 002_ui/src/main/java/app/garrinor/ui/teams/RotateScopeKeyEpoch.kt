package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamScopeRef

/** Reads the scope's current key epoch; null if the scope isn't listed. */
internal class RotateScopeKeyEpoch(private val ref: TeamScopeRef) {
    /**
     * Lists every scope of the team; the first with a matching scopeId wins.
     */
    suspend operator fun invoke(session: SyncSession, client: TeamClient): Long? =
        client.listScopes(session, ref.teamId).firstOrNull { it.scopeId == ref.scopeId }?.keyEpoch
}
