/*
 * Each emitted tick suspends until the next Compose frame, then asks the screen state to publish a
 * frame.
 */
package app.garrinor.ui.vnc

import androidx.compose.runtime.withFrameNanos
import app.garrinor.ui.remote.RemoteDesktopScreenState
import kotlinx.coroutines.flow.FlowCollector

internal class FrameTickCollector(
    private val screen: RemoteDesktopScreenState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        withFrameNanos { }
        screen.publishFrame()
    }
}
