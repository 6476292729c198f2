package app.garrinor.ui.sync

/**
 * Any state other than Online, including Busy, yields false here.
 */
internal fun pairingJoinOnlineCheck2(
    status: SyncStatus,
): Boolean = status is SyncStatus.Online
