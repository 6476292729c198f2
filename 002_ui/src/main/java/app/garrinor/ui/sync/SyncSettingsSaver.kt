package app.garrinor.ui.sync

import app.garrinor.shared.sync.SyncSettings

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

/**
 * Saves the settings under `syncMutex`. Turning on host or snippet sync resets the active
 * link's cursor to 0 before the save. On failure the previous settings are restored and the
 * status reports [SyncFailureReason.SaveSettingsFailed].
 */
class SyncSettingsSaver(
    private val settings: SyncSettings,
    private val previous: SyncSettings,
    private val coordinator: SyncCoordinator,
) {
    suspend operator fun invoke() {
        try {
            coordinator.syncMutex.withLock {
                // Only an off-to-on switch resets the cursor; a setting that stays on or is turned
                // off keeps it.
                val resetCursor =
                    (settings.syncHosts && !previous.syncHosts) ||
                        (settings.syncSnippets && !previous.syncSnippets)
                if (resetCursor) {
                    // With no active link there is no cursor to reset, and the save still goes
                    // ahead.
                    coordinator.cursorKey()?.let { coordinator.syncState.setCursor(it, 0L) }
                }
                coordinator.settingsStore.save(settings)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled call does not roll back the settings or
            // report a failure.
            throw e
        } catch (e: Exception) {
            // Restore the previous settings and report the failure.
            coordinator._syncSettings.value = previous
            coordinator._status.value =
                SyncStatus.Failed(SyncFailureReason.SaveSettingsFailed, e.message)
        }
    }
}
