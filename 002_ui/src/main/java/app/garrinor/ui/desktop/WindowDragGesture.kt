package app.garrinor.ui.desktop

import java.awt.Point

/**
 * Turns a caption press, and the pointer positions that follow it, into the
 * window origins a drag moves the window to.
 */
internal class WindowDragGesture {
    private var pressed = false
    private var grab: Point? = null

    /** A caption press. No grab offset is held until a pointer position arrives. */
    fun press() {
        pressed = true
        grab = null
    }

    /**
     * One step of a drag: pins the grab offset on the first pointer position it is
     * shown after a press, and from then on returns where the window origin goes.
     *
     * When [floating] is false the drag is released and nothing is returned.
     */
    fun drag(pointer: Point, windowOrigin: Point, floating: Boolean) =
        when {
            // Releasing here means later positions return null until the next press.
            !floating -> {
                release()
                null
            }
            !pressed -> null
            else -> {
                val existing = grab
                if (existing == null) {
                    // Offset from pointer to origin: origin (100,50) with pointer (130,60) gives
                    // (-30,-10), so a later pointer at (200,90) puts the origin at (170,80).
                    grab = Point(windowOrigin.x - pointer.x, windowOrigin.y - pointer.y)
                    null
                } else {
                    Point(pointer.x + existing.x, pointer.y + existing.y)
                }
            }
        }

    /** Ends any drag in progress. */
    fun release() {
        pressed = false
        grab = null
    }
}
