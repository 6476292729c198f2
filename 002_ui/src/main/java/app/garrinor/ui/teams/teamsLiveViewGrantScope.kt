package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState

/** Grants the account access to the scope, then runs the after-operation step. */
internal suspend fun teamsLiveViewGrantScope(
    tc: TeamsCoordinator,
    scopeTeam: TeamUi,
    accessScope: TeamScopeUi,
    accountId: String,
    tick: MutableState<Int>,
) {
    tc.grantScope(scopeTeam.id, accessScope.id, accountId)
    // Only reached once grantScope returns; an exception skips this step.
    afterOp(tick)
}
