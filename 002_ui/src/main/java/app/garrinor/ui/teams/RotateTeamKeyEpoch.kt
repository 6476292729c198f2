package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient

/** Reads the team's current key epoch; null if the team isn't listed. */
internal class RotateTeamKeyEpoch(private val teamId: String) {
    /**
     * Lists every team; the first with a matching id wins.
     */
    suspend operator fun invoke(session: SyncSession, client: TeamClient): Long? =
        client.listTeams(session).firstOrNull { it.id == teamId }?.keyEpoch
}
