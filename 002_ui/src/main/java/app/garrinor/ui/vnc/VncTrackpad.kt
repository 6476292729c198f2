package app.garrinor.ui.vnc

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

// Trackpad mode: a virtual cursor in desktop-pixel space, moved by relative
// drags; the cursor pixel is where a click lands, not where the finger is.
@Stable
class VncTrackpad(private var desktop: IntSize) {
    /** Cursor position in remote-desktop pixels, clamped to the framebuffer. */
    var position by mutableStateOf(Offset(desktop.width / 2f, desktop.height / 2f))
        private set

    /** The cursor as a framebuffer pixel, for the click-at-cursor event. */
    val pixel: IntOffset get() = IntOffset(position.x.toInt(), position.y.toInt())

    /** Move by a finger delta already in canvas px, divided by the fitted
     *  [scale] (canvas px per desktop px) so motion feels 1:1 on screen. */
    fun moveBy(delta: Offset, scale: Float) {
        // A zero scale would make the delta infinite or NaN, so the move is ignored.
        if (scale <= 0f) return
        // With scale 2, a 10 px finger drag moves the cursor 5 desktop pixels.
        position = clamp(position + delta / scale)
    }

    /** Re-clamp after the desktop size changes. */
    fun onDesktopSize(size: IntSize) {
        desktop = size
        // A smaller desktop could leave the old cursor outside the new framebuffer.
        position = clamp(position)
    }

    /** The cursor in canvas px for the indicator, given the current fit. */
    fun canvasPosition(geom: FitGeometry): Offset = Offset(
        geom.offsetX + pixel.x * geom.scale,
        geom.offsetY + pixel.y * geom.scale,
    )

    /** Minimal pan (canvas-px translation) that keeps a canvas [cursor] at
     *  least [margin] px inside the canvas edges — i.e. the delta to ADD to
     *  the pan so the cursor stays visible while zoomed in. Zero on an axis
     *  it already fits, or when the canvas is too small to enforce a full
     *  margin. */
    fun panToReveal(cursor: Offset, canvas: IntSize, margin: Float): Offset =
        Offset(panAxis(cursor.x, canvas.width.toFloat(), margin),
               panAxis(cursor.y, canvas.height.toFloat(), margin))

    private fun panAxis(at: Float, extent: Float, margin: Float): Float =
        when {
            extent < 2 * margin -> 0f     // too small to honour the margin
            at < margin -> margin - at
            // This gives a negative pan. With extent 1000, margin 40 and the cursor at 990, the
            // pan is -30.
            at > extent - margin -> (extent - margin) - at
            else -> 0f
        }

    private fun clamp(at: Offset): Offset {
        // The maximum is size minus 1, so the cursor stays a valid pixel index. An empty desktop
        // pins the cursor to 0.
        val maxX = (desktop.width - 1).coerceAtLeast(0).toFloat()
        val maxY = (desktop.height - 1).coerceAtLeast(0).toFloat()
        return Offset(at.x.coerceIn(0f, maxX), at.y.coerceIn(0f, maxY))
    }
}
