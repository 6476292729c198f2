package app.garrinor.ui.sync

import app.garrinor.shared.sync.SyncSignal

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Account signals run a sync only when their cursor advances; a flat cursor is dropped. Team,
 * share and membership signals go to the coordinator's team handler.
 */
class SyncWatchCollector(
    private val backoff: Ref.LongRef,
    private val coordinator: SyncCoordinator,
) : FlowCollector<SyncSignal> {
    override suspend fun emit(signal: SyncSignal) {
        // A signal arrived: reset the reconnect backoff to its minimum.
        backoff.element = WATCH_RETRY_MIN_MS
        // With onTeamSignal null, Team, Shares and Membership signals are dropped.
        when (signal) {
            is SyncSignal.Account ->
                if (coordinator.signalAdvancesCursor(signal.cursor)) coordinator.runSync()
            is SyncSignal.Team, is SyncSignal.Shares, SyncSignal.Membership -> {
                // Dispatched in every vault state.
                coordinator.onTeamSignal?.invoke(signal)
            }
        }
    }
}
