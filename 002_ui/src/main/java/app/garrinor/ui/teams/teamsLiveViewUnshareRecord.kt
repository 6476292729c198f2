package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState
import app.garrinor.shared.team.TeamScopeRef

/** Unshares the record from the team scope, then runs the after-operation step. */
internal suspend fun teamsLiveViewUnshareRecord(
    tc: TeamsCoordinator,
    sharedTeam: TeamUi,
    scopeId: String,
    recordId: String,
    tick: MutableState<Int>,
) {
    val ref = TeamScopeRef(sharedTeam.id, scopeId)
    tc.unshareRecord(ref, recordId)
    // Reached only once unshareRecord returns; if it throws, the after-operation step is skipped.
    afterOp(tick)
}
