package app.garrinor.ui.terminal

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards OSC 52 clipboard write events from the emulator to the platform clipboard. Catches
 * any exception from the platform clipboard. The rethrow of `CancellationException` is
 * mandatory for structured concurrency: cancellation must not be swallowed.
 */
internal class ClipboardCollector(
    private val clipboard: SystemClipboard,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        try {
            clipboard.write(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Swallow — see class doc.
        }
    }
}
