/*
 * Is true only for an Online status; every other SyncStatus variant gives false.
 */
package app.garrinor.ui.sync

internal fun pairingJoinedOnline(
    status: SyncStatus,
): Boolean = status is SyncStatus.Online
