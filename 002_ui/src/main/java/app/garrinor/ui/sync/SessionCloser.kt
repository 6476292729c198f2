package app.garrinor.ui.sync

import app.garrinor.shared.sync.SyncClient

/** close(); a failure is returned in the [Result] instead of being thrown. */
class SessionCloser(
    private val old: SyncClient,
) {
    /**
     * runCatching also catches CancellationException, so a cancellation is returned in the Result
     * too.
     */
    suspend operator fun invoke(): Result<Unit> = runCatching { old.close() }
}
