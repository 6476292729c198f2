/*
 * Tests just the Online variant; its accountId and push or pull counts are ignored.
 */
package app.garrinor.ui.sync

internal fun syncSetupReachedOnline(
    status: SyncStatus,
): Boolean = status is SyncStatus.Online
