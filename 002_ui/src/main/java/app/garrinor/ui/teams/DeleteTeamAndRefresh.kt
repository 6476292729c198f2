package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient

/** Deletes a team, forgets it locally, then rereads what the server settled on.
 */
internal suspend fun TeamsCoordinator.deleteTeamAndRefresh(
    client: TeamClient,
    session: SyncSession,
    teamId: String,
) {
    client.deleteTeam(session, teamId)
    // Runs only after the server delete returns, so a failed delete leaves local state intact.
    forgetTeamLocally(teamId)
    refreshUnlocked(session, client)
}
