// Stand-in for an RDP client. No package on the registries speaks RDP, and a client of our own
// would dwarf everything that calls it, so this transport makes no network connection at all: its
// "remote desktop" is an image drawn here from the session's own input — the pointer and its
// clicks, the keys with their scancodes and the text they type, the clipboard both ways
// (Ctrl+C copies the typed line to the "server" clipboard, Ctrl+V pastes what was sent), the
// requested size, image quality and audio choice. It lets the remote desktop view and its input,
// clipboard, resize and quality paths run end to end without an RDP server.
package app.garrinor.shared.rdp

import app.garrinor.shared.graphics.RemoteDesktopSession
import app.garrinor.shared.graphics.RemoteEvent
import app.garrinor.shared.graphics.RemoteFramebuffer
import app.garrinor.shared.graphics.RemoteKeyEvent
import app.garrinor.shared.graphics.RemoteScan
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import kotlinx.coroutines.channels.Channel

/** Opens RDP sessions — here, stand-in sessions (see the top of this file). */
class RdpTransport {
    /** A session for [request]; it reaches no server. */
    suspend fun connect(request: RdpRequest): RemoteDesktopSession = StandInRdpSession(request)
}

private class StandInRdpSession(private val request: RdpRequest) : RemoteDesktopSession {
    override val name: String = "${request.address} (RDP stand-in)"

    override val framebuffer = RemoteFramebuffer(fit(request.width), fit(request.height))

    private val lock = Any()
    private val dirty = Channel<Unit>(Channel.CONFLATED)
    private val outgoing = Channel<RemoteEvent>(Channel.UNLIMITED)
    private var quality = request.quality
    private var scale = request.scale.coerceIn(1f, 4f)
    private var pointer: Pair<Int, Int>? = null
    private var buttons = 0
    private val clicks = ArrayDeque<Triple<Int, Int, Int>>()
    private val held = LinkedHashSet<Pair<Int, Boolean>>()
    private val keyLog = ArrayDeque<String>()
    private var typed = StringBuilder()
    private var serverClipboard = ""
    private var locks = "-"

    /**
     * No connection, login or certificate check ever happens, so the session never fails for an
     * unreachable address or wrong credentials, as a real RDP connection would.
     */
    override suspend fun run(events: (RemoteEvent) -> Unit) {
        events(RemoteEvent.Resizable(true))
        dirty.trySend(Unit)
        while (true) {
            dirty.receive()
            render()
            while (true) events(outgoing.tryReceive().getOrNull() ?: break)
            events(RemoteEvent.Frame)
        }
    }

    override fun sendPointer(x: Int, y: Int, buttons: Int) = changed {
        // A newly pressed button leaves a mark where it went down, coloured by which it was.
        val pressed = buttons and this.buttons.inv()
        if (pressed and 0x7 != 0) {
            clicks.addLast(Triple(x, y, pressed))
            if (clicks.size > MAX_MARKS) clicks.removeFirst()
        }
        if (pressed and 0x78 != 0) keyLog.addLast("wheel ${WHEEL_NAMES[Integer.numberOfTrailingZeros(pressed and 0x78) - 3]}")
        this.buttons = buttons
        pointer = x to y
    }

    override fun sendKey(event: RemoteKeyEvent, down: Boolean) = changed {
        val scans = event.sequence.ifEmpty {
            if (event.scancode != 0) listOf(RemoteScan(event.scancode, event.extended)) else emptyList()
        }
        val first = scans.firstOrNull()
        if (first != null) {
            if (down) held.add(first.scancode to first.extended) else held.remove(first.scancode to first.extended)
        }
        if (!down) return@changed
        keyLog.addLast(scans.joinToString(" ") { (if (it.nonRepeat) "E1 " else if (it.extended) "E0 " else "") + "%02X".format(it.scancode) }.ifEmpty { "U+%04X".format(event.codePoint) })
        if (keyLog.size > MAX_KEYS) keyLog.removeFirst()
        val ctrl = held.any { it.first == SC_CTRL }
        when {
            ctrl && first?.scancode == SC_C -> outgoing.trySend(RemoteEvent.Clipboard(typed.toString())).also { serverClipboard = typed.toString() }
            ctrl && first?.scancode == SC_V -> typed.append(serverClipboard)
            first?.scancode == SC_BACKSPACE && !first.extended -> if (typed.isNotEmpty()) typed.setLength(typed.length - 1)
            first?.scancode == SC_ENTER -> typed = StringBuilder()
            !ctrl && event.codePoint >= 0x20 -> typed.appendCodePoint(event.codePoint)
        }
    }

    /**
     * The text is only stored and drawn on the image. No remote application receives it, unlike
     * RDP clipboard redirection.
     */
    override fun sendClipboard(text: String) = changed { serverClipboard = text }

    override fun resize(width: Int, height: Int, scale: Float) = changed {
        this.scale = scale.coerceIn(1f, 4f)
        framebuffer.resize(fit(width), fit(height))
    }

    override fun setQuality(quality: RdpImageQuality) = changed { this.quality = quality }

    override fun syncLocks(scroll: Boolean, num: Boolean, caps: Boolean) = changed {
        locks = listOfNotNull("Scroll".takeIf { scroll }, "Num".takeIf { num }, "Caps".takeIf { caps }).joinToString(" ").ifEmpty { "-" }
    }

    override fun close() {
        dirty.close()
    }

    private fun changed(change: () -> Unit) {
        synchronized(lock) { change() }
        dirty.trySend(Unit)
    }

    /** Draws the desktop from the input so far and puts it in the framebuffer. */
    private fun render() = synchronized(lock) {
        val w = framebuffer.width
        val h = framebuffer.height
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // A vertical gradient, so the quality presets' banding shows.
        for (y in 0 until h) {
            val t = y.toFloat() / h
            g.color = Color(0.08f + 0.1f * t, 0.2f + 0.25f * t, 0.35f + 0.3f * t)
            g.drawLine(0, y, w, y)
        }
        val line = (16 * scale).toInt()
        g.font = Font(Font.MONOSPACED, Font.PLAIN, (13 * scale).toInt())
        g.color = Color.WHITE
        // The audio choice is only printed. No sound ever comes back, unlike RDP audio
        // redirection, which plays the server's sound on the client.
        val lines = listOf(
            "RDP stand-in: no RDP client here, this image is drawn from your input",
            "${request.username}@${request.address}:${request.port}  client ${request.clientName}  ${w}x$h @ ${"%.2f".format(scale)}",
            "quality $quality   audio ${if (request.audioOutput) request.audioDeviceId.ifEmpty { "default device" } else "off"}   locks $locks",
            "pointer ${pointer?.let { "${it.first},${it.second}" } ?: "-"}  buttons $buttons",
            "keys ${keyLog.joinToString("  ")}",
            "typed> $typed",
            "clipboard> ${serverClipboard.replace('\n', ' ')}",
        )
        lines.forEachIndexed { i, text -> g.drawString(text, line, line * (i + 2)) }
        g.stroke = BasicStroke(2f * scale)
        for ((x, y, button) in clicks) {
            g.color = when {
                button and 1 != 0 -> Color(0xFF, 0xC8, 0x3C)
                button and 4 != 0 -> Color(0x3C, 0xE6, 0x8C)
                else -> Color(0xE6, 0x5A, 0xE6)
            }
            val r = (10 * scale).toInt()
            g.fillOval(x - r, y - r, 2 * r, 2 * r)
        }
        pointer?.let { (x, y) ->
            g.color = Color.WHITE
            g.drawLine(x - line, y, x + line, y)
            g.drawLine(x, y - line, x, y + line)
        }
        g.dispose()
        val pixels = (image.raster.dataBuffer as DataBufferInt).data
        // Quality is imitated by masking off low colour bits of each pixel. Over the wire, RDP
        // lowers quality through colour depth and compression instead.
        val keep = when (quality) {
            RdpImageQuality.Low -> 0xE0E0C0
            RdpImageQuality.Medium -> 0xF8FCF8
            RdpImageQuality.High -> 0xFFFFFF
        }
        for (i in pixels.indices) pixels[i] = (pixels[i] and keep) or (0xFF shl 24)
        framebuffer.put(0, 0, w, h, pixels)
    }

    private companion object {
        const val MAX_MARKS = 64
        const val MAX_KEYS = 12
        const val SC_CTRL = 0x1D
        const val SC_C = 0x2E
        const val SC_V = 0x2F
        const val SC_BACKSPACE = 0x0E
        const val SC_ENTER = 0x1C
        val WHEEL_NAMES = listOf("up", "down", "left", "right")

        fun fit(size: Int) = size.coerceIn(200, 8192)
    }
}
