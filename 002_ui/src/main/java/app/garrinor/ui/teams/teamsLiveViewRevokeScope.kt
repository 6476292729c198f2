package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState

/** Revokes the account's access to the scope, then runs the after-operation step. */
internal suspend fun teamsLiveViewRevokeScope(
    tc: TeamsCoordinator,
    scopeTeam: TeamUi,
    accessScope: TeamScopeUi,
    accountId: String,
    tick: MutableState<Int>,
) {
    tc.revokeScope(scopeTeam.id, accessScope.id, accountId)
    // Only reached once revokeScope returns; an exception skips this step.
    afterOp(tick)
}
