package app.garrinor.ui.sync

import app.garrinor.shared.sync.KeyedStateStore
import app.garrinor.shared.sync.SyncClient
import app.garrinor.shared.sync.SyncEngine
import app.garrinor.shared.sync.SyncOutcome
import app.garrinor.shared.sync.SyncSession

/**
 * The cycle runner: one engine run per call, bound to the `client` it was created for, with its
 * sync state keyed by the active link's cursor key. Fails when there is no active link.
 */
class EngineSyncRunner(
    private val coordinator: SyncCoordinator,
    private val client: SyncClient,
) : SyncRunner {
    override suspend fun sync(s: SyncSession): SyncOutcome {
        // This is checked on every call, not at construction, so a link lost after creation fails
        // here with IllegalStateException.
        val key =
            checkNotNull(coordinator.cursorKey()) { "no active link for a live session" }
        // A new engine is built on each call, and the settings are passed as a loader rather than
        // a loaded snapshot.
        return SyncEngine(
            client,
            coordinator.vault,
            KeyedStateStore(coordinator.syncState, key),
            { coordinator.settingsStore.load() },
            coordinator.deviceLocal,
        ).sync(s)
    }
}
