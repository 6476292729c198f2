package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState

/** Create a team, then refresh. */
suspend fun createTeamAndRefresh(tc: TeamsCoordinator, name: String, tick: MutableState<Int>) {
    // The refresh follows only a create that returned; a throw here skips afterOp.
    tc.createTeam(name)
    afterOp(tick)
}
