package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState

/** Apply the confirmed destructive operation, then run the after-operation step. */
internal suspend fun teamsLiveViewConfirm(
    confirm: TeamsConfirm,
    tc: TeamsCoordinator,
    selectedScope: MutableState<String>,
    tick: MutableState<Int>,
) {
    when (confirm) {
        is TeamsConfirm.Leave -> tc.leave(confirm.teamId)
        is TeamsConfirm.Delete -> tc.deleteTeam(confirm.teamId)
        is TeamsConfirm.Remove -> tc.removeMember(confirm.teamId, confirm.accountId)
        is TeamsConfirm.DeleteScope -> {
            // The selection is cleared only after deleteScope returns, so a failed delete leaves
            // the old scope selected.
            tc.deleteScope(confirm.teamId, confirm.scopeId)
            // Clear the scope selection after the scope is deleted.
            selectedScope.value = ""
        }
    }
    // Runs for every confirm kind, but only after its operation completes without throwing.
    afterOp(tick)
}
