package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState
import app.garrinor.shared.team.TeamRole

/** Issue an invite for a verified peer, then refresh. */
suspend fun inviteAndRefresh(
    tc: TeamsCoordinator,
    id: String,
    verified: InvitePreview,
    role: TeamRole,
    tick: MutableState<Int>,
) {
    // A throwing invite propagates past afterOp, so the refresh runs only when it returns.
    tc.invite(id, verified, role)
    afterOp(tick)
}
