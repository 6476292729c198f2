/*
 * Runs a logged-in RFB session. One reader thread loops in readMessages, decoding updates into
 * framebuffer and tracking the server's pseudo-encodings, while input and clipboard messages are
 * written from other threads. All writes share the lock on output. Each update ends by sending the
 * next FramebufferUpdateRequest, which keeps one request outstanding. A quality change waits in
 * pendingFormat and is sent only between updates, so the format never changes while pixels are
 * arriving.
 */
package app.garrinor.shared.vnc

import app.garrinor.shared.graphics.RemoteCursor
import app.garrinor.shared.graphics.RemoteEvent
import app.garrinor.shared.graphics.RemoteFramebuffer
import app.garrinor.shared.rdp.RdpImageQuality
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket

/**
 * A logged-in RFB connection: [readMessages] keeps [framebuffer] current; the `send*` calls may
 * come from any thread. Frames are asked for in Raw and CopyRect; the server may also report a
 * new desktop size, its cursor, its pointer position and its lock-key LEDs.
 */
class VncConnection internal constructor(
    private val socket: Socket,
    private val input: DataInputStream,
    private val output: DataOutputStream,
    /** The desktop's name from ServerInit, later the DesktopName pseudo-encoding (untrusted text). */
    name: String,
    width: Int,
    height: Int,
) : Closeable {
    /**
     * Set on the reader thread when a DesktopName rectangle arrives; it is volatile so other
     * threads see the new value.
     */
    @Volatile
    var name: String = name
        private set

    /**
     * Written only by the reader thread; its size is also the area each update request covers.
     */
    val framebuffer = RemoteFramebuffer(width, height)

    /** Whether the server takes SetDesktopSize: it has sent an ExtendedDesktopSize and not prohibited it. */
    @Volatile
    var canResize = false
        private set

    /** The server's lock-key LEDs (bit 0 Scroll, 1 Num, 2 Caps), null until it reports them. */
    @Volatile
    var ledState: Int? = null
        internal set

    /**
     * Starts as High to match the first SetPixelFormat that readMessages sends, and is changed
     * only inside readUpdate.
     */
    @Volatile
    private var format = PixelFormat.of(RdpImageQuality.High)

    /** A pixel format asked for but not yet sent: it may only change between updates. */
    @Volatile
    private var pendingFormat: PixelFormat? = null

    /** The screen ids the server last reported, reused in SetDesktopSize. */
    @Volatile
    private var screenId = 0L

    @Volatile
    private var screenFlags = 0L

    /** Reads server messages until the connection ends, reporting to [events]. */
    fun readMessages(events: (RemoteEvent) -> Unit) {
        // Sent under the output lock so a concurrent send cannot interleave its bytes with these
        // three messages.
        synchronized(output) {
            writePixelFormat(format)
            writeEncodings()
            writeUpdateRequest(incremental = false)
            output.flush()
        }
        while (true) {
            // The loop exits only by exception: end of stream, a socket closed by close, or a
            // VncException on bad input.
            when (val type = input.readUnsignedByte()) {
                0 -> readUpdate(events)
                // SetColourMapEntries: only a true-colour format is asked for, so the map is unused.
                1 -> {
                    input.skipNBytes(3)
                    input.skipNBytes(input.readUnsignedShort() * 6L)
                }
                2 -> Unit // Bell
                3 -> {
                    input.skipNBytes(3)
                    val length = input.readInt()
                    // Refuses lengths above 16 MiB before allocating, and refuses a length read as
                    // negative too.
                    if (length < 0 || length > MAX_CUT_TEXT) throw VncException("Cut text of $length bytes")
                    val bytes = ByteArray(length)
                    input.readFully(bytes)
                    // Plain RFB cut text is Latin-1 with LF line ends.
                    events(RemoteEvent.Clipboard(String(bytes, Charsets.ISO_8859_1)))
                }
                else -> throw VncException("Unknown server message $type")
            }
        }
    }

    /**
     * Reads one FramebufferUpdate, emits Frame, then asks for the next update, first sending any
     * pending pixel format.
     */
    private fun readUpdate(events: (RemoteEvent) -> Unit) {
        input.skipNBytes(1)
        val rects = input.readUnsignedShort()
        // Captured once so that every rectangle of this update decodes in the format in force when
        // the update was requested.
        val fmt = format
        for (i in 0 until rects) {
            val x = input.readUnsignedShort()
            val y = input.readUnsignedShort()
            val w = input.readUnsignedShort()
            val h = input.readUnsignedShort()
            when (val encoding = input.readInt()) {
                ENC_RAW -> {
                    val pixels = IntArray(w * h)
                    val row = ByteArray(w * fmt.bytes)
                    for (r in 0 until h) {
                        input.readFully(row)
                        fmt.decode(row, pixels, r * w, w)
                    }
                    framebuffer.put(x, y, w, h, pixels)
                }
                // The body gives the source x and y; the rectangle's own x and y are the
                // destination.
                ENC_COPY_RECT -> framebuffer.copy(input.readUnsignedShort(), input.readUnsignedShort(), x, y, w, h)
                ENC_DESKTOP_SIZE -> framebuffer.resize(w, h)
                // Here the header's x and y carry the reason and status.
                ENC_EXTENDED_DESKTOP_SIZE -> readExtendedDesktopSize(x, y, w, h, events)
                ENC_CURSOR -> readCursor(x, y, w, h, fmt, events)
                ENC_POINTER_POS -> events(RemoteEvent.PointerMoved(x, y))
                ENC_LED_STATE -> ledState = input.readUnsignedByte()
                ENC_DESKTOP_NAME -> name = readString(input)
                // Ends the update before the announced count; Frame and the next request still
                // follow.
                ENC_LAST_RECT -> break
                else -> throw VncException("Unrequested encoding $encoding")
            }
        }
        events(RemoteEvent.Frame)
        synchronized(output) {
            // The update in the old format is through; the new one applies from here on.
            val next = pendingFormat
            if (next != null) {
                pendingFormat = null
                format = next
                writePixelFormat(next)
            }
            // After a format switch the request is non-incremental, so the whole screen comes
            // again in the new format; otherwise only changes are asked for.
            writeUpdateRequest(incremental = next == null)
            output.flush()
        }
    }

    private fun readExtendedDesktopSize(reason: Int, status: Int, w: Int, h: Int, events: (RemoteEvent) -> Unit) {
        // Each screen entry is 16 bytes: id, x, y, width, height and flags. Only the first
        // screen's id and flags are kept, for use by requestSize.
        val screens = input.readUnsignedByte()
        input.skipNBytes(3)
        for (s in 0 until screens) {
            val id = input.readInt().toLong() and 0xFFFF_FFFFL
            input.skipNBytes(8)
            val flags = input.readInt().toLong() and 0xFFFF_FFFFL
            if (s == 0) {
                screenId = id
                screenFlags = flags
            }
        }
        // Reason 1 answers our own request; status 1 there means resizing is prohibited.
        val prohibited = reason == 1 && status == 1
        // The new size is applied only on status 0 and only when it differs, so a repeated report
        // leaves the framebuffer as it is.
        if (status == 0 && (w != framebuffer.width || h != framebuffer.height)) framebuffer.resize(w, h)
        // Any report except a prohibited reply turns resizing on: reason 0 with status 0 enables
        // it, and reason 1 with status 1 disables it.
        val resizable = !prohibited
        if (resizable != canResize) {
            canResize = resizable
            events(RemoteEvent.Resizable(resizable))
        }
    }

    /**
     * The Cursor body holds w*h pixels in the current format, then a one-bit mask whose rows are
     * padded to whole bytes.
     */
    private fun readCursor(hotX: Int, hotY: Int, w: Int, h: Int, fmt: PixelFormat, events: (RemoteEvent) -> Unit) {
        val argb = IntArray(w * h)
        val row = ByteArray(w * fmt.bytes)
        for (r in 0 until h) {
            input.readFully(row)
            fmt.decode(row, argb, r * w, w)
        }
        // Example: w = 10 gives 2 mask bytes per row, with columns 8 and 9 in the top bits of the
        // second byte.
        val maskRow = (w + 7) / 8
        val mask = ByteArray(maskRow * h)
        input.readFully(mask)
        for (r in 0 until h) for (c in 0 until w) {
            // The most significant bit comes first: column c is bit 7 - c % 8 of byte c / 8, and a
            // clear bit makes that pixel 0, fully transparent.
            val visible = (mask[r * maskRow + c / 8].toInt() shr (7 - c % 8)) and 1 == 1
            if (!visible) argb[r * w + c] = 0
        }
        events(RemoteEvent.Cursor(RemoteCursor(w, h, hotX, hotY, argb)))
    }

    /** The pointer at [x],[y]; RFB carries eight buttons, so back/forward past bit 7 are cut off. */
    fun sendPointer(x: Int, y: Int, buttons: Int) = send {
        writeByte(5)
        writeByte(buttons and 0xFF)
        writeShort(x.coerceIn(0, 0xFFFF))
        writeShort(y.coerceIn(0, 0xFFFF))
    }

    /** The X11 [keySym] going [down] or up. */
    fun sendKey(keySym: Long, down: Boolean) = send {
        writeByte(4)
        writeByte(if (down) 1 else 0)
        writeShort(0)
        writeInt(keySym.toInt())
    }

    /** Puts [text] on the server's clipboard; characters outside Latin-1 become '?', as plain RFB allows no others. */
    fun sendClipboard(text: String) = send {
        val bytes = text.replace("\r\n", "\n").toByteArray(Charsets.ISO_8859_1)
        writeByte(6)
        write(ByteArray(3))
        writeInt(bytes.size)
        write(bytes)
    }

    /** Asks for a [width]×[height] desktop, one screen; does nothing when the server can't resize. */
    fun requestSize(width: Int, height: Int) {
        if (!canResize || width <= 0 || height <= 0) return
        send {
            // SetDesktopSize with one screen at 0,0 spanning the whole desktop, its id and flags
            // echoed from the server's last report; sizes above 65535 are clamped.
            writeByte(251)
            writeByte(0)
            writeShort(width.coerceAtMost(0xFFFF))
            writeShort(height.coerceAtMost(0xFFFF))
            writeByte(1)
            writeByte(0)
            writeInt(screenId.toInt())
            writeShort(0)
            writeShort(0)
            writeShort(width.coerceAtMost(0xFFFF))
            writeShort(height.coerceAtMost(0xFFFF))
            writeInt(screenFlags.toInt())
        }
    }

    /** Switches the pixel format for [quality] (Low 8-bit, Medium 16-bit, High 24-bit colour) after the next update. */
    fun setQuality(quality: RdpImageQuality) {
        val next = PixelFormat.of(quality)
        // With nothing pending, asking for the current format does nothing. With a switch pending,
        // asking for the current one queues it and so undoes that switch.
        if (next == format && pendingFormat == null) return
        // Sent at the end of the update in flight: only with no request outstanding is it sure
        // which format the next pixels come in.
        pendingFormat = next
    }

    override fun close() = socket.close()

    /**
     * Every client message passes through this lock, which readUpdate also holds while writing the
     * next request, so messages from different threads never interleave.
     */
    private fun send(write: DataOutputStream.() -> Unit) = synchronized(output) {
        output.write()
        output.flush()
    }

    private fun writePixelFormat(fmt: PixelFormat) = with(output) {
        writeByte(0)
        write(ByteArray(3))
        fmt.write(this)
    }

    /**
     * Listing a pseudo-encoding tells the server that this client understands it; the order states
     * preference.
     */
    private fun writeEncodings() = with(output) {
        writeByte(2)
        writeByte(0)
        writeShort(ENCODINGS.size)
        for (e in ENCODINGS) writeInt(e)
    }

    /**
     * Always covers the whole framebuffer at its current size, so a resize shows up in the next
     * request.
     */
    private fun writeUpdateRequest(incremental: Boolean) = with(output) {
        writeByte(3)
        writeByte(if (incremental) 1 else 0)
        writeShort(0)
        writeShort(0)
        writeShort(framebuffer.width)
        writeShort(framebuffer.height)
    }

    private companion object {
        const val ENC_RAW = 0
        const val ENC_COPY_RECT = 1
        const val ENC_DESKTOP_SIZE = -223
        const val ENC_LAST_RECT = -224
        const val ENC_POINTER_POS = -232
        const val ENC_CURSOR = -239
        const val ENC_LED_STATE = -261
        const val ENC_DESKTOP_NAME = -307
        const val ENC_EXTENDED_DESKTOP_SIZE = -308
        const val MAX_CUT_TEXT = 16 shl 20

        /** Preferred first: CopyRect over Raw, then the pseudo-encodings. */
        val ENCODINGS = intArrayOf(
            ENC_COPY_RECT, ENC_RAW, ENC_EXTENDED_DESKTOP_SIZE, ENC_DESKTOP_SIZE, ENC_LAST_RECT,
            ENC_CURSOR, ENC_POINTER_POS, ENC_LED_STATE, ENC_DESKTOP_NAME,
        )
    }
}

/** A little-endian true-colour pixel format, as this client asks for it. */
internal data class PixelFormat(
    val bits: Int,
    val depth: Int,
    val redMax: Int,
    val greenMax: Int,
    val blueMax: Int,
    val redShift: Int,
    val greenShift: Int,
    val blueShift: Int,
) {
    val bytes get() = bits / 8

    fun write(out: DataOutputStream) = with(out) {
        writeByte(bits)
        writeByte(depth)
        writeByte(0) // little-endian
        writeByte(1) // true colour
        writeShort(redMax)
        writeShort(greenMax)
        writeShort(blueMax)
        writeByte(redShift)
        writeByte(greenShift)
        writeByte(blueShift)
        write(ByteArray(3))
    }

    /** Decodes [count] pixels of [row] into opaque ARGB at [into]`[offset]`. */
    fun decode(row: ByteArray, into: IntArray, offset: Int, count: Int) {
        val n = bytes
        for (i in 0 until count) {
            var v = 0
            for (b in 0 until n) v = v or ((row[i * n + b].toInt() and 0xFF) shl (8 * b))
            // Each channel is masked and scaled to 0 to 255; for example, a Medium red of 16
            // becomes 16 * 255 / 31 = 131.
            val r = scale((v ushr redShift) and redMax, redMax)
            val g = scale((v ushr greenShift) and greenMax, greenMax)
            val bl = scale((v ushr blueShift) and blueMax, blueMax)
            into[offset + i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
        }
    }

    private fun scale(value: Int, max: Int) = if (max == 255) value else value * 255 / max

    companion object {
        fun of(quality: RdpImageQuality): PixelFormat = when (quality) {
            // Low packs red and green in 3 bits each and blue in 2; Medium is 5-6-5; High has 8
            // bits per channel at depth 24.
            RdpImageQuality.Low -> PixelFormat(8, 8, 7, 7, 3, 0, 3, 6)
            RdpImageQuality.Medium -> PixelFormat(16, 16, 31, 63, 31, 11, 5, 0)
            RdpImageQuality.High -> PixelFormat(32, 24, 255, 255, 255, 16, 8, 0)
        }
    }
}
