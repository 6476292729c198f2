package app.garrinor.shared.graphics

import app.garrinor.shared.rdp.RdpImageQuality
import java.io.Closeable

/**
 * A remote cursor sprite: [argb] pixels row by row (alpha 0 where the desktop shows through), with
 * its hotspot at [hotspotX],[hotspotY].
 */
class RemoteCursor(
    val width: Int,
    val height: Int,
    val hotspotX: Int,
    val hotspotY: Int,
    val argb: IntArray,
)

/** What a live session reports while it runs. */
sealed interface RemoteEvent {
    /** The framebuffer changed (pixels or size). */
    data object Frame : RemoteEvent

    /** The server's clipboard now holds [text]. */
    data class Clipboard(val text: String) : RemoteEvent

    /** The server draws no cursor of its own any more: it handed over [cursor] to be drawn here. */
    data class Cursor(val cursor: RemoteCursor) : RemoteEvent

    /** The server moved the pointer itself, to [x],[y]. */
    data class PointerMoved(val x: Int, val y: Int) : RemoteEvent

    /** Whether the desktop size can be changed from here ([RemoteDesktopSession.resize]). */
    data class Resizable(val resizable: Boolean) : RemoteEvent
}

/**
 * A live remote desktop, VNC or RDP alike, as the remote desktop view drives it: an image kept in
 * [framebuffer], input sent with the `send*` calls, and events from [run].
 */
interface RemoteDesktopSession : Closeable {
    /** The desktop's name as the server gives it (untrusted text). */
    val name: String

    /** The desktop image, kept current while [run] runs. */
    val framebuffer: RemoteFramebuffer

    /** Reads the server until the session ends, reporting to [events]; throws when it breaks. */
    suspend fun run(events: (RemoteEvent) -> Unit)

    /** The pointer at desktop pixel [x],[y] with [buttons] held (RFB bits: 1 left, 2 middle, 4 right, 8–64 wheel, 128/256 back/forward). */
    fun sendPointer(x: Int, y: Int, buttons: Int)

    /** A key going [down] or up. */
    fun sendKey(event: RemoteKeyEvent, down: Boolean)

    /** Puts [text] on the server's clipboard. */
    fun sendClipboard(text: String)

    /** Asks for a [width]×[height] desktop at display [scale]; ignored when the server can't. */
    fun resize(width: Int, height: Int, scale: Float)

    /** Changes the image quality. */
    fun setQuality(quality: RdpImageQuality)

    /** Brings the server's lock keys to these states, where the protocol can see them. */
    fun syncLocks(scroll: Boolean, num: Boolean, caps: Boolean)
}
