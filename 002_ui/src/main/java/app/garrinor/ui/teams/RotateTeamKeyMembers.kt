package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient

/** Lists the account ids of the team's current members. */
internal class RotateTeamKeyMembers(private val teamId: String) {
    /**
     * Keeps the order and duplicates that members returns; may be empty.
     */
    suspend operator fun invoke(session: SyncSession, client: TeamClient): List<String> =
        client.members(session, teamId).map { it.accountId }
}
