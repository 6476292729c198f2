package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState

/** Declines the team invitation, then runs the after-operation step. */
internal suspend fun teamsLiveViewDecline(
    tc: TeamsCoordinator,
    selected: TeamUi,
    tick: MutableState<Int>,
) {
    tc.decline(selected.id)
    // Runs only after decline completes; a failure skips it.
    afterOp(tick)
}
