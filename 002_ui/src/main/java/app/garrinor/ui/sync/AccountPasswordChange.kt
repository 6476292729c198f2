package app.garrinor.ui.sync

/** Result of an account password change. */
sealed interface AccountPasswordChange {
    /** Password changed. */
    data object Success : AccountPasswordChange

    /** The current password was rejected. */
    data object WrongCurrentPassword : AccountPasswordChange

    /** No account is set up to authenticate the change with. */
    data object NotConfigured : AccountPasswordChange

    /** The linked account changed before the change was committed. */
    data object LinkMoved : AccountPasswordChange

    /** The account password changed, but re-wrapping the local copy failed. */
    data object LocalRewrapFailed : AccountPasswordChange

    /** Any other failure, with its [reason] and an optional [detail] message. */
    data class Failed(val reason: SyncFailureReason, val detail: String? = null) : AccountPasswordChange
}
