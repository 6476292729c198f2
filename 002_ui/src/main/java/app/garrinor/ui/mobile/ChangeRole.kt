/*
 * Sends a member's role change for one team to the coordinator, then bumps the shared tick counter
 * so anything reading that state can refresh.
 */
package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState
import app.garrinor.shared.team.TeamMember
import app.garrinor.shared.team.TeamRole
import app.garrinor.ui.teams.TeamUi
import app.garrinor.ui.teams.TeamsCoordinator

internal suspend fun changeRole(
    tc: TeamsCoordinator,
    roleTeam: TeamUi,
    roleTarget: TeamMember,
    newRole: TeamRole,
    tick: MutableState<Int>,
) {
    tc.changeRole(roleTeam.id, roleTarget.accountId, newRole)
    // The tick is raised only after the suspend call returns; if changeRole throws, the counter
    // stays unchanged.
    tick.value++
}
