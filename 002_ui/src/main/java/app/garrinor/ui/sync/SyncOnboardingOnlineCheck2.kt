package app.garrinor.ui.sync

/**
 * Disabled, NeedsPasswordReplaceConfirm and Failed all count as not online.
 */
internal fun syncOnboardingOnlineCheck2(
    status: SyncStatus,
): Boolean = status is SyncStatus.Online
