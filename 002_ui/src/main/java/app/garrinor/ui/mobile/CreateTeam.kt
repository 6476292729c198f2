/*
 * Creates a team with the given name, then increments the tick counter after the coordinator call
 * completes.
 */
package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState
import app.garrinor.ui.teams.TeamsCoordinator

internal suspend fun createTeam(
    tc: TeamsCoordinator,
    name: String,
    tick: MutableState<Int>,
) {
    tc.createTeam(name)
    tick.value++
}
