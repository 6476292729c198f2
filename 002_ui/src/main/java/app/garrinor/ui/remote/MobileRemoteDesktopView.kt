/*
 * Shows a remote desktop on a phone as a toolbar above a surface that works like a laptop
 * trackpad. While the controller's status is Connected, the desktop image is drawn without its own
 * input handling. A canvas on top turns gestures into pointer events through a VncTrackpad, which
 * holds the cursor's desktop pixel. A drag moves that cursor relative to where it is, scaled by
 * the current fit, and pans a zoomed view to keep it visible, while taps and long presses click at
 * the cursor. Any other status shows the status pane instead.
 */
package app.garrinor.ui.remote

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import app.garrinor.ui.vnc.VncButton
import app.garrinor.ui.vnc.VncSurface
import app.garrinor.ui.vnc.VncTrackpad
import app.garrinor.ui.vnc.fitGeometry

/**
 * The mobile Vnc route (VNC and RDP alike): the toolbar over the desktop driven as a trackpad — a
 * drag moves the remote cursor, a tap clicks where it is, a long press right-clicks.
 */
@Composable
fun MobileRemoteDesktopView(controller: RemoteDesktopController, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize().background(Color.Black)) {
        RemoteToolbar(controller)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Reading controller.status here recomposes the box each time the controller publishes
            // a new status.
            when (val status = controller.status) {
                is RemoteDesktopStatus.Connected -> TrackpadSurface(status.screen)
                else -> RemoteStatusPane(controller, status)
            }
        }
    }
}

@Composable
private fun TrackpadSurface(screen: RemoteDesktopScreenState) {
    // A new screen, such as the one a reconnect builds, gets a fresh trackpad sized to its
    // desktop. Later size changes of the same screen reach the trackpad through the effect below.
    val trackpad = remember(screen) { VncTrackpad(screen.desktopSize) }
    LaunchedEffect(trackpad, screen.desktopSize) { trackpad.onDesktopSize(screen.desktopSize) }
    // Zero until the first layout reports the box's size.
    var canvas by remember { mutableStateOf(IntSize.Zero) }
    val geometry = fitGeometry(
        canvas.width.toFloat(),
        canvas.height.toFloat(),
        screen.desktopSize.width,
        screen.desktopSize.height,
        screen.userScale,
        screen.userOffset.x,
        screen.userOffset.y,
    )
    // The gesture loops are keyed on the screen only; they read the newest fit through this.
    val fit by rememberUpdatedState(geometry)
    Box(Modifier.fillMaxSize().onSizeChanged { canvas = it }) {
        VncSurface(screen, interactive = false)
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(screen) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        trackpad.moveBy(drag, fit.scale)
                        // Mask 0 moves the remote cursor with no button held.
                        screen.onPointer(trackpad.pixel.x, trackpad.pixel.y, 0)
                        // While zoomed in, the view follows the cursor to keep it in sight.
                        screen.userOffset += trackpad.panToReveal(trackpad.canvasPosition(fit), canvas, 48f)
                    }
                }
                .pointerInput(screen) {
                    detectTapGestures(
                        onTap = { click(screen, trackpad, VncButton.LEFT) },
                        onLongPress = { click(screen, trackpad, VncButton.RIGHT) },
                    )
                },
        ) {
            if (geometry.scale <= 0f) return@Canvas
            val at = trackpad.canvasPosition(geometry)
            // A white ring inside a slightly larger black one, so the cursor stays visible on both
            // light and dark desktops.
            drawCircle(Color.White, radius = 9f, center = at, style = Stroke(2f))
            drawCircle(Color.Black, radius = 11f, center = at, style = Stroke(1f))
        }
    }
}

/** Presses and releases [button] where the trackpad cursor is. */
private fun click(screen: RemoteDesktopScreenState, trackpad: VncTrackpad, button: Int) {
    // The press carries the button mask and the release carries 0. The two samples differ, so the
    // duplicate check in onPointer lets both through even when the cursor has not moved.
    val at = trackpad.pixel
    screen.onPointer(at.x, at.y, button)
    screen.onPointer(at.x, at.y, 0)
}
