/*
 * Gives false for Disabled, Configured, Busy, NeedsPasswordReplaceConfirm and Failed, and true
 * only for Online.
 */
package app.garrinor.ui.sync

internal fun syncOnboardingAlreadyOnline(
    status: SyncStatus,
): Boolean = status is SyncStatus.Online
