package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState

/** Confirm a verified peer, then refresh. */
suspend fun confirmPeerAndRefresh(tc: TeamsCoordinator, verified: InvitePreview, tick: MutableState<Int>) {
    // afterOp runs only if confirmPeer returns; a throw skips it and propagates.
    tc.confirmPeer(verified)
    afterOp(tick)
}
