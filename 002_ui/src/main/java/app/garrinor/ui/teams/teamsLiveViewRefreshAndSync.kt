package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState

/** Refreshes, syncs the team, then runs the after-operation step. */
internal suspend fun teamsLiveViewRefreshAndSync(
    tc: TeamsCoordinator,
    selected: TeamUi,
    tick: MutableState<Int>,
) {
    tc.refresh()
    // Runs only after refresh returns; a refresh failure skips both sync and the after-operation
    // step.
    tc.syncTeam(selected.id)
    afterOp(tick)
}
