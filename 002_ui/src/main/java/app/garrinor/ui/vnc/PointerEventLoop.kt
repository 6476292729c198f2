/*
 * Runs endlessly inside a pointer-input scope, turning each pointer event into pointer updates on
 * the screen state. Each event's canvas position is mapped to framebuffer coordinates through
 * fitGeometry, which is rebuilt from the current canvas size, desktop size, user scale and user
 * offset. Scroll events add their deltas to per-axis carries and send the resulting wheel masks.
 * Other events send the current button mask. Positions over the image are also published to
 * latestPointer and signalled on pointerTick.
 */
package app.garrinor.ui.vnc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.IntSize
import app.garrinor.ui.design.ModalPresence
import app.garrinor.ui.remote.RemoteDesktopScreenState
import kotlinx.coroutines.channels.Channel

internal suspend fun AwaitPointerEventScope.pointerEventLoop(
    reportPointerY: State<(Float) -> Unit>,
    focus: FocusRequester,
    screen: RemoteDesktopScreenState,
    latestPointer: LatestPointer,
    pointerTick: Channel<Unit>,
    pointerOverImage: MutableState<Boolean>,
    canvasSize: MutableState<IntSize>,
) {
    // Last button mask sent; it outlives single events so a drag that leaves the image can still
    // deliver its button change.
    var lastMask = 0
    // One carry per axis, so vertical and horizontal deltas accumulate independently.
    val wheelX = WheelCarry()
    val wheelY = WheelCarry()
    while (true) {
        val event = awaitPointerEvent()
        // Only the first change is used; an event without changes is skipped.
        val change = event.changes.firstOrNull() ?: continue
        // Pointer Y is reported for every event, including exits.
        reportPointerY.value(change.position.y)
        if (event.type == PointerEventType.Exit) {
            pointerOverImage.value = false
            continue
        }
        // Focus is requested only while ModalPresence.openCount is zero.
        if (event.type == PointerEventType.Press && ModalPresence.openCount == 0) {
            focus.requestFocus()
        }
        screen.syncModifiers(localModifiers(event.keyboardModifiers))
        val (w, h) = canvasSize.value
        val (fw, fh) = screen.desktopSize
        // Rebuilt on every event, so canvas resizes and zoom or offset changes take effect
        // immediately.
        val geom = fitGeometry(
            w.toFloat(),
            h.toFloat(),
            fw,
            fh,
            screen.userScale,
            screen.userOffset.x,
            screen.userOffset.y,
        )
        val fb = geom.toFramebuffer(change.position.x, change.position.y)
        pointerOverImage.value = fb != null
        if (event.type == PointerEventType.Scroll) {
            // Scroll deltas are accumulated into whole wheel notches; a scroll over the
            // letterbox is clamped to the nearest framebuffer position.
            val clampedFb = fb ?: geom.toFramebufferClamped(change.position.x, change.position.y)
            // If even clamping yields no position, the scroll is only traced and otherwise
            // dropped.
            if (clampedFb == null) {
                wheelTrace {
                    formatWheelDrop(WheelSample(event.type, change.scrollDelta.x, change.scrollDelta.y))
                }
                continue
            }
            if (fb != null) {
                latestPointer.publish(change.position)
                pointerTick.trySend(Unit)
            }
            val held = buttonsOf(event.buttons)
            val dy = wheelY.add(change.scrollDelta.y)
            val dx = wheelX.add(change.scrollDelta.x)
            // Vertical wheel masks come before horizontal ones, and each carries the held buttons.
            val masks = wheelMasks(held, dy, VncButton.WHEEL_UP, VncButton.WHEEL_DOWN) +
                wheelMasks(held, dx, VncButton.WHEEL_LEFT, VncButton.WHEEL_RIGHT)
            wheelTrace {
                formatWheelTrace(
                    WheelSample(event.type, change.scrollDelta.x, change.scrollDelta.y),
                    dx,
                    dy,
                    masks.size,
                    held
                )
            }
            if (fb == null) {
                wheelTrace {
                    formatWheelClamp(
                        WheelSample(event.type, change.scrollDelta.x, change.scrollDelta.y),
                        clampedFb.x,
                        clampedFb.y
                    )
                }
            }
            // Every mask goes out at the same clamped position with repeat = true.
            for (m in masks) screen.onPointer(clampedFb.x, clampedFb.y, m, repeat = true)
            change.consume()
            continue
        }
        val mask = buttonsOf(event.buttons)
        // With lastMask 1, leaving the image while releasing (mask 0) sends the release at the
        // clamped edge, while moving outside with mask still 1 sends nothing.
        val target = fb
            ?: if (lastMask != 0 && mask != lastMask) {
                geom.toFramebufferClamped(change.position.x, change.position.y)
            } else {
                null
            }
        // Outside the image only a button change during a drag is forwarded, clamped to the edge.
        if (target == null) continue
        // Only positions over the image update the local pointer.
        if (fb != null) {
            latestPointer.publish(change.position)
            pointerTick.trySend(Unit)
        }
        screen.onPointer(target.x, target.y, mask)
        // Updated only after a send, so skipped events outside the image leave it unchanged.
        lastMask = mask
        change.consume()
    }
}
