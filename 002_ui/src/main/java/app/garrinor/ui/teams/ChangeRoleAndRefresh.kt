package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamRole

/** Changes one member's role, then rereads the team so the board shows the state the server
 *  settled on. */
internal suspend fun TeamsCoordinator.changeRoleAndRefresh(
    client: TeamClient,
    session: SyncSession,
    teamId: String,
    accountId: String,
    role: TeamRole,
) {
    // If changeRole throws, the refresh is skipped and the board keeps its earlier state.
    client.changeRole(session, teamId, accountId, role)
    refreshUnlocked(session, client)
}
