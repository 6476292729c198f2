package app.garrinor.ui.teams

import androidx.compose.runtime.MutableState

/** Preview a peer's key and store it in the given state. */
suspend fun previewPeerInto(
    tc: TeamsCoordinator,
    accountId: String,
    invitePreview: MutableState<InvitePreview?>,
) {
    // Set only after previewPeerKey returns; a throw leaves the earlier value in place.
    invitePreview.value = tc.previewPeerKey(accountId)
}
