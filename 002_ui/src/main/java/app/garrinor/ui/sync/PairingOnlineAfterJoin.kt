/*
 * Is true only when the status is Online, whatever its account or counters.
 */
package app.garrinor.ui.sync

internal fun pairingOnlineAfterJoin(
    status: SyncStatus,
): Boolean = status is SyncStatus.Online
