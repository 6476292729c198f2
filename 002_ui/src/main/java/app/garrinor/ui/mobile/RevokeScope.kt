/*
 * Revokes an account's access to one scope of a team through the coordinator, then increments the
 * tick counter once the call returns.
 */
package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState
import app.garrinor.ui.teams.TeamScopeUi
import app.garrinor.ui.teams.TeamUi
import app.garrinor.ui.teams.TeamsCoordinator

internal suspend fun revokeScope(
    tc: TeamsCoordinator,
    scopeTeam: TeamUi,
    accessScope: TeamScopeUi,
    accountId: String,
    tick: MutableState<Int>,
) {
    tc.revokeScope(scopeTeam.id, accessScope.id, accountId)
    tick.value++
}
