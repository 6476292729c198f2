/*
 * Carries out a confirmed team action by matching its variant to the right coordinator call, then
 * bumps the shared tick counter.
 */
package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState
import app.garrinor.ui.teams.TeamsConfirm
import app.garrinor.ui.teams.TeamsCoordinator

internal suspend fun confirmAction(
    c: TeamsConfirm,
    tc: TeamsCoordinator,
    selectedScope: MutableState<String>,
    tick: MutableState<Int>,
) {
    when (c) {
        is TeamsConfirm.Leave -> tc.leave(c.teamId)
        is TeamsConfirm.Delete -> tc.deleteTeam(c.teamId)
        is TeamsConfirm.Remove -> tc.removeMember(c.teamId, c.accountId)
        is TeamsConfirm.DeleteScope -> {
            tc.deleteScope(c.teamId, c.scopeId)
            // Clears the selection after deletion, because the selected scope value would
            // otherwise still name the deleted scope.
            selectedScope.value = ""
        }
    }
    // Runs for every variant, once its coordinator call returns without throwing.
    tick.value++
}
