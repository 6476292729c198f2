package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState
import app.garrinor.ui.teams.TeamsCoordinator

private suspend fun confirmAction(
    c: MobileTeamsConfirm,
    tc: TeamsCoordinator,
    selectedScope: MutableState<String>,
    tick: MutableState<Int>,
) {
    when (c) {
        is MobileTeamsConfirm.Leave -> tc.leave(c.teamId)
        is MobileTeamsConfirm.Delete -> tc.deleteTeam(c.teamId)
        is MobileTeamsConfirm.Remove -> tc.removeMember(c.teamId, c.accountId)
        is MobileTeamsConfirm.DeleteScope -> {
            tc.deleteScope(c.teamId, c.scopeId)
            // Reset only once deleteScope returns; a failed delete keeps the selection.
            selectedScope.value = ""
        }
    }
    // Skipped when the chosen action throws.
    tick.value++
}
