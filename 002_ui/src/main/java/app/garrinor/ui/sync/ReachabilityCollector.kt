package app.garrinor.ui.sync

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Acts only when the server becomes reachable again. `previous` is updated in `emit`, in the
 * same frame as the read. A fresh `status` read decides the rerun: only a sync that failed on
 * the network is run again. Without a session, the session is restored instead. Nothing happens
 * while `lockPaused` holds.
 */
class ReachabilityCollector(
    private val previous: Ref.ObjectRef<ServerReachable>,
    private val coordinator: SyncCoordinator,
) : FlowCollector<ServerReachable> {
    override suspend fun emit(value: ServerReachable) {
        // Only a transition into REACHABLE counts, so repeated REACHABLE emissions after the first
        // leave cameUp false.
        val cameUp =
            value == ServerReachable.REACHABLE && previous.element != ServerReachable.REACHABLE
        // This is stored before the pause check, so a comeback seen while lockPaused is used up
        // and does not fire after unlocking.
        previous.element = value
        if (cameUp && !coordinator.lockPaused) {
            if (coordinator.session != null) {
                val failed = coordinator._status.value as? SyncStatus.Failed
                if (failed?.reason == SyncFailureReason.Network) {
                    coordinator.runSync()
                }
            } else {
                coordinator.restoreSession()
            }
        }
    }
}
