/*
 * Adapts a VncConnection to RemoteDesktopSession, passing calls straight through except where RFB
 * differs. Keys without a keysym are dropped, and the resize scale is ignored. Lock keys are
 * synced by tapping them against the LEDs the server reported.
 */
package app.garrinor.shared.vnc

import app.garrinor.shared.graphics.RemoteDesktopSession
import app.garrinor.shared.graphics.RemoteEvent
import app.garrinor.shared.graphics.RemoteFramebuffer
import app.garrinor.shared.graphics.RemoteKeyEvent
import app.garrinor.shared.rdp.RdpImageQuality

/** A [VncConnection] as a remote desktop session: keys go by keysym, sizes in pixels (the scale is RDP's). */
class VncRemoteDesktop(private val connection: VncConnection) : RemoteDesktopSession {
    override val name: String get() = connection.name

    override val framebuffer: RemoteFramebuffer get() = connection.framebuffer

    /**
     * readMessages blocks on the IO pool; cancelling run closes the connection to end it.
     */
    override suspend fun run(events: (RemoteEvent) -> Unit) =
        closingOnCancel(connection) { connection.readMessages(events) }

    override fun sendPointer(x: Int, y: Int, buttons: Int) = connection.sendPointer(x, y, buttons)

    override fun sendKey(event: RemoteKeyEvent, down: Boolean) {
        // A key with no keysym is an RDP-only one (a bare scancode).
        if (event.keySym != 0L) connection.sendKey(event.keySym, down)
    }

    override fun sendClipboard(text: String) = connection.sendClipboard(text)

    override fun resize(width: Int, height: Int, scale: Float) = connection.requestSize(width, height)

    override fun setQuality(quality: RdpImageQuality) = connection.setQuality(quality)

    /** Taps each lock key whose LED differs; RFB can set them no other way, and only a server that reports its LEDs shows the difference. */
    override fun syncLocks(scroll: Boolean, num: Boolean, caps: Boolean) {
        // With no LED report yet there is nothing to compare against, so nothing is sent.
        var leds = connection.ledState ?: return
        for ((bit, wanted, keySym) in listOf(Triple(1, scroll, XK_SCROLL_LOCK), Triple(2, num, XK_NUM_LOCK), Triple(4, caps, XK_CAPS_LOCK))) {
            // Example: leds 4 (Caps on) with caps false gives a differing bit 4, so Caps Lock is
            // pressed and released and leds becomes 0.
            if ((leds and bit != 0) == wanted) continue
            connection.sendKey(keySym, true)
            connection.sendKey(keySym, false)
            leds = leds xor bit
        }
        // Assumed until the server reports its LEDs again, so a second sync doesn't tap twice.
        connection.ledState = leds
    }

    override fun close() = connection.close()

    private companion object {
        // X11 keysyms for the three lock keys.
        const val XK_SCROLL_LOCK = 0xFF14L
        const val XK_NUM_LOCK = 0xFF7FL
        const val XK_CAPS_LOCK = 0xFFE5L
    }
}
