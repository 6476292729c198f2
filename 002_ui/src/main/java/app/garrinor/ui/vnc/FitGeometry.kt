/*
 * Maps between the remote framebuffer and the canvas it is drawn on. fitGeometry computes one
 * scale and a centred, panned offset, and returns them as a FitGeometry. Its two lookups turn a
 * canvas point back into a desktop pixel: one returns null off the image, the other pins the point
 * to the nearest edge pixel. A FitGeometry with scale 0 means nothing is drawn, and both lookups
 * then return null.
 */
package app.garrinor.ui.vnc

import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.IntOffset
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Where a [fbWidth]×[fbHeight] framebuffer lands in the canvas: drawn at [offsetX],[offsetY] in
 * [dstWidth]×[dstHeight] canvas pixels, [scale] canvas pixels a desktop pixel (0 = nothing drawn).
 */
class FitGeometry(
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val dstWidth: Int,
    val dstHeight: Int,
    private val fbWidth: Int,
    private val fbHeight: Int,
) {
    /** The desktop pixel under canvas point [x],[y], or null off the image. */
    fun toFramebuffer(x: Float, y: Float): IntOffset? {
        // A zero scale would divide by zero below, so a geometry that draws nothing maps no point.
        if (scale <= 0f) return null
        // floor rather than toInt truncation matters just left of or above the image. With offsetX
        // 10 and scale 0.5, x = 9.6 gives -0.8: floor makes that -1, which is off the image, while
        // truncation would give 0 and hit column 0.
        val fx = floor((x - offsetX) / scale).toInt()
        val fy = floor((y - offsetY) / scale).toInt()
        // until excludes the far edge, so with fbWidth 1920 the valid columns are 0..1919.
        return if (fx in 0 until fbWidth && fy in 0 until fbHeight) IntOffset(fx, fy) else null
    }

    /** The desktop pixel nearest canvas point [x],[y], on the image's edge when off it; null when nothing is drawn. */
    fun toFramebufferClamped(x: Float, y: Float): IntOffset? {
        // Past this point fbWidth and fbHeight must be positive, or coerceIn gets an empty range
        // and throws. fitGeometry only produces a positive scale when both sizes are positive.
        if (scale <= 0f) return null
        return IntOffset(
            floor((x - offsetX) / scale).toInt().coerceIn(0, fbWidth - 1),
            floor((y - offsetY) / scale).toInt().coerceIn(0, fbHeight - 1),
        )
    }
}

/**
 * Fits the framebuffer into a [canvasWidth]×[canvasHeight] canvas, centred, shrunk to fit but never
 * enlarged (remote text stays crisp), then zoomed by [userScale] and moved by [panX],[panY].
 */
fun fitGeometry(
    canvasWidth: Float,
    canvasHeight: Float,
    fbWidth: Int,
    fbHeight: Int,
    userScale: Float,
    panX: Float,
    panY: Float,
): FitGeometry {
    // Any empty size or non-positive zoom gives the scale-0 geometry, which the lookups treat as
    // nothing drawn.
    if (fbWidth <= 0 || fbHeight <= 0 || canvasWidth <= 0f || canvasHeight <= 0f || userScale <= 0f) {
        return FitGeometry(0f, 0f, 0f, 0, 0, fbWidth, fbHeight)
    }
    // For example, a 1920×1080 desktop on an 800×600 canvas gives min(800/1920, 600/1080) =
    // 0.4167, which is below 1 and so kept. A 640×480 desktop on the same canvas gives 1.25, which
    // is capped to 1. userScale then multiplies the result.
    val scale = min(1f, min(canvasWidth / fbWidth, canvasHeight / fbHeight)) * userScale
    // With scale 0.4167 this is 800 wide and 450 high, so the offsetY below is (600 - 450) / 2 =
    // 75 before panY is added.
    val dstWidth = (fbWidth * scale).roundToInt()
    val dstHeight = (fbHeight * scale).roundToInt()
    return FitGeometry(
        scale,
        (canvasWidth - dstWidth) / 2f + panX,
        (canvasHeight - dstHeight) / 2f + panY,
        dstWidth,
        dstHeight,
        fbWidth,
        fbHeight,
    )
}

/** Pixel for pixel at scale 1; smoothed when the image is scaled either way. */
fun framebufferFilterQuality(scale: Float): FilterQuality =
    if (scale == 1f) FilterQuality.None else FilterQuality.Low
