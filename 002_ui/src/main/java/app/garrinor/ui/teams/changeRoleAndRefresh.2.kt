package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState
import app.garrinor.shared.team.TeamMember
import app.garrinor.shared.team.TeamRole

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
