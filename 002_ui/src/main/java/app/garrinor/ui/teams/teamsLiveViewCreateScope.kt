package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState

/** Creates a scope in the team, then runs the after-operation step. */
internal suspend fun teamsLiveViewCreateScope(
    tc: TeamsCoordinator,
    scopeTeam: TeamUi,
    name: String,
    tick: MutableState<Int>,
) {
    tc.createScope(scopeTeam.id, name)
    // Skipped if createScope throws, since that call is awaited first.
    afterOp(tick)
}
