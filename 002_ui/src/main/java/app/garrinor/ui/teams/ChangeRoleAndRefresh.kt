package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState
import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamMember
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

/** Change a member's role, then refresh. */
suspend fun changeRoleAndRefresh(
    tc: TeamsCoordinator,
    roleTeam: TeamUi,
    roleTarget: TeamMember,
    newRole: TeamRole,
    tick: MutableState<Int>,
) {
    // If this throws, the exception reaches the caller and afterOp below never runs.
    tc.changeRole(roleTeam.id, roleTarget.accountId, newRole)
    afterOp(tick)
}
