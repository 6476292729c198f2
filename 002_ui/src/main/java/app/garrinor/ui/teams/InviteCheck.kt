package app.garrinor.ui.teams

/**
 * Outcome of checking a previewed invite.
 */
sealed interface InviteCheck {
    data object Pending : InviteCheck
    data object Unverified : InviteCheck
    /**
     * Failure keeps its reason but no preview.
     */
    data class Failed(val reason: TeamsFailure) : InviteCheck
    /**
     * Only this state carries the invite preview.
     */
    data class Verified(val preview: InvitePreview) : InviteCheck
}
