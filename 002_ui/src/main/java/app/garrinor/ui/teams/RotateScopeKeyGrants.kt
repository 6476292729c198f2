package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamScopeRef

/** Lists the account ids that hold a grant on the scope. */
internal class RotateScopeKeyGrants(private val ref: TeamScopeRef) {
    /**
     * Keeps the order and duplicates that scopeGrants returns; an empty result means no grants.
     */
    suspend operator fun invoke(session: SyncSession, client: TeamClient): List<String> =
        client.scopeGrants(session, ref.teamId, ref.scopeId).map { it.accountId }
}
