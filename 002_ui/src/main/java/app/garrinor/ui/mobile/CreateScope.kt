/*
 * Creates a named scope in the given team through the coordinator, then bumps the tick counter
 * once that call returns.
 */
package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState
import app.garrinor.ui.teams.TeamUi
import app.garrinor.ui.teams.TeamsCoordinator

internal suspend fun createScope(
    tc: TeamsCoordinator,
    scopeTeam: TeamUi,
    name: String,
    tick: MutableState<Int>,
) {
    tc.createScope(scopeTeam.id, name)
    tick.value++
}
