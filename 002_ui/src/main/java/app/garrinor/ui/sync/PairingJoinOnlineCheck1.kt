package app.garrinor.ui.sync

/**
 * True only for Online; Busy, Configured and Failed all return false.
 */
internal fun pairingJoinOnlineCheck1(
    status: SyncStatus,
): Boolean = status is SyncStatus.Online
