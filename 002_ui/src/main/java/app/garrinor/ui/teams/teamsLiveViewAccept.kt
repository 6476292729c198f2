package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState

/** Accepts the team invitation, then runs the after-operation step. */
internal suspend fun teamsLiveViewAccept(
    tc: TeamsCoordinator,
    selected: TeamUi,
    tick: MutableState<Int>,
) {
    tc.accept(selected.id)
    // Runs only after accept completes; a failure skips it.
    afterOp(tick)
}
