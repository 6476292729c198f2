package app.garrinor.ui.sync

import kotlinx.coroutines.flow.FlowCollector

/**
 * Push, but only while the epoch being collected is still the live one and both a client and
 * a session exist.
 */
class LocalPushCollector(
    private val coordinator: SyncCoordinator,
    private val epoch: Long,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // An epoch mismatch means this collector belongs to a replaced session, so its pushes are
        // dropped.
        if (coordinator.sessionEpoch == epoch &&
            coordinator.client != null &&
            coordinator.session != null
        ) {
            coordinator.runSync()
        }
    }
}
