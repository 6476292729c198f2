/*
 * Describes the remote cursor sprite and decides where it goes and whether the local pointer is
 * hidden. cursorTopLeft uses the current FitGeometry to place the sprite so its hotspot sits under
 * the pointer, and it places nothing off the image. shouldHideLocalCursor combines the input mode
 * and cursor flags, and hiddenPointerIcon supplies the blank pointer used while the local cursor
 * is hidden.
 */
package app.garrinor.ui.vnc

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage

/**
 * The remote cursor sprite: [bitmap] drawn with its hotspot at the pointer, and an optional
 * [invertBitmap] whose pixels invert what lies under them.
 */
class VncCursorImage(
    val bitmap: ImageBitmap,
    val invertBitmap: ImageBitmap?,
    val width: Int,
    val height: Int,
    val hotspotX: Int,
    val hotspotY: Int,
)

/** Where a sprite with hotspot [hotspotX],[hotspotY] goes for the canvas pointer [x],[y]; null off the image. */
fun cursorTopLeft(fit: FitGeometry, x: Float, y: Float, hotspotX: Int, hotspotY: Int): Offset? {
    /**
     * The pixel is needed only to test that the pointer is over the image; its value is discarded.
     */
    fit.toFramebuffer(x, y) ?: return null
    /**
     * The hotspot is in desktop pixels, so it is scaled to canvas pixels. Hotspot 4,2 at scale 0.5
     * puts the sprite's corner 2 and 1 canvas pixels up and to the left of the pointer.
     */
    return Offset(x - hotspotX * fit.scale, y - hotspotY * fit.scale)
}

/**
 * Whether the local cursor is hidden over the desktop: only while input goes to it, the pointer is
 * over the image, and the remote cursor is drawn there instead of the system one.
 */
fun shouldHideLocalCursor(
    interactive: Boolean,
    viewOnly: Boolean,
    overImage: Boolean,
    systemCursor: Boolean,
    remoteCursor: Boolean,
): Boolean = interactive && !viewOnly && overImage && !systemCursor && remoteCursor

/** A fully transparent pointer, or null where the platform can't make one (headless). */
fun hiddenPointerIcon(): PointerIcon? = hiddenIcon

/**
 * Built on first use and then shared, so the cursor is created at most once.
 */
private val hiddenIcon: PointerIcon? by lazy {
    try {
        // A new TYPE_INT_ARGB image starts with every pixel at alpha 0, so the single pixel is
        // transparent.
        PointerIcon(
            Toolkit.getDefaultToolkit().createCustomCursor(
                BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
                Point(0, 0),
                "hidden",
            ),
        )
    } catch (_: Exception) {
        // The AWT toolkit throws in a headless environment, and callers get null instead of an
        // exception.
        null
    }
}
