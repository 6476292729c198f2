/*
 * Runs an RFB server that takes one loopback connection at a time. A daemon thread accepts each
 * socket and hands it to serve, which does the version and security handshake, sends ServerInit,
 * then reads client messages until an unknown type or an I/O error ends that connection. The
 * framebuffer state (pixels, the dirty flag, queued CopyRects and any pending layout change) is
 * shared between that thread and test calls such as fill, copy and cutText, and is always touched
 * under lock. Framebuffer updates go out only through flush, and only while a
 * FramebufferUpdateRequest is outstanding, so a change made before a request waits for it.
 */
package app.garrinor.shared.vnc

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * A small RFB 3.8 server on 127.0.0.1 for tests: None or VNC-password security (checking the DES
 * answer), a framebuffer it sends as Raw (in the client's pixel format) and CopyRect, resizes by
 * SetDesktopSize when [allowResize], and records what the client sends. A left click paints a
 * 3×3 white mark where it lands, as a window would show a click.
 */
class TestVncServer(
    private val password: String? = null,
    width: Int = 64,
    height: Int = 48,
    private val allowResize: Boolean = true,
) : Closeable {
    /**
     * Port 0 lets the OS pick a free port, and the backlog is 1.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    /**
     * Changed only by SetDesktopSize, under lock; volatile so tests can read the size without the
     * lock.
     */
    @Volatile var width = width; private set
    @Volatile var height = height; private set
    /**
     * Row-major ARGB, indexed y * width + x, and replaced whole on a resize.
     */
    private var pixels = IntArray(width * height) { BACKGROUND }
    private val lock = Object()
    private var client: Socket? = null
    private var out: DataOutputStream? = null
    /**
     * Set by each FramebufferUpdateRequest and cleared when flush answers it, so one request gets
     * at most one update.
     */
    private var requestPending = false
    /**
     * Starts true so the client's first request gets the whole frame.
     */
    private var dirty = true
    /**
     * Each entry is x, y, w, h, srcX, srcY, the order flush writes them in.
     */
    private var copies = ArrayList<IntArray>()
    private var layoutChanged = false
    private var layoutStatus = 0
    private var layoutReason = 0
    private var bytesPerPixel = 4
    /**
     * Red, green and blue maxima, then their shifts. The default matches the ServerInit format;
     * SetPixelFormat replaces it.
     */
    private var format = intArrayOf(255, 255, 255, 16, 8, 0)

    /** Pointer events as (x, y, buttons), keysyms typed (down events), cut texts, failed logins. */
    val pointer = java.util.concurrent.CopyOnWriteArrayList<Triple<Int, Int, Int>>()
    val keysDown = java.util.concurrent.CopyOnWriteArrayList<Long>()
    val cutTexts = java.util.concurrent.CopyOnWriteArrayList<String>()
    @Volatile var refusedLogins = 0; private set
    @Volatile var encodings: List<Int> = emptyList(); private set

    /** The text typed so far, from Latin-1 keysyms. */
    val typed: String get() = keysDown.filter { it in 0x20..0xFF }.map { it.toInt().toChar() }.joinToString("")

    init {
        thread(isDaemon = true, name = "test-vnc") {
            while (!server.isClosed) {
                // close() makes accept throw, which ends this thread. An exception inside serve
                // ends only that connection.
                val socket = try { server.accept() } catch (_: Exception) { break }
                try { serve(socket) } catch (_: Exception) { } finally { socket.close() }
            }
        }
    }

    fun pixel(x: Int, y: Int): Int = synchronized(lock) { pixels[y * width + x] }

    /** Paints a rectangle, sent with the next update. */
    fun fill(x: Int, y: Int, w: Int, h: Int, argb: Int) = synchronized(lock) {
        // Alpha is forced to 0xFF, so fill(0, 0, 2, 2, 0x00FF00) stores 0xFF00FF00.
        for (ty in y until y + h) for (tx in x until x + w) pixels[ty * width + tx] = argb or (0xFF shl 24)
        // A dirty frame is resent whole as Raw, not just this rectangle.
        dirty = true
        flush()
    }

    /** Copies a rectangle on screen, sent as CopyRect. */
    fun copy(srcX: Int, srcY: Int, x: Int, y: Int, w: Int, h: Int) = synchronized(lock) {
        // The source is copied out first, so overlapping source and destination areas read the
        // pixels from before the copy.
        val tmp = IntArray(w * h) { pixels[(srcY + it / w) * width + srcX + it % w] }
        for (i in tmp.indices) pixels[(y + i / w) * width + x + i % w] = tmp[i]
        copies.add(intArrayOf(x, y, w, h, srcX, srcY))
        flush()
    }

    /** Puts [text] on the server's clipboard, telling the client. */
    fun cutText(text: String) = synchronized(lock) {
        // Before ServerInit has been sent there is no client, and the text is dropped.
        val o = out ?: return@synchronized
        val bytes = text.toByteArray(Charsets.ISO_8859_1)
        // ServerCutText: type 3, three padding bytes, the length, then Latin-1 text. It is written
        // under lock so it cannot interleave with flush's output.
        o.writeByte(3); o.write(ByteArray(3)); o.writeInt(bytes.size); o.write(bytes); o.flush()
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream().buffered())
        output.write("RFB 003.008\n".toByteArray()); output.flush()
        // The client's 12-byte version string is read and ignored.
        input.readFully(ByteArray(12))
        // Only one security type is offered: 2 (VNC password) when a password is set, otherwise 1
        // (None).
        output.writeByte(1); output.writeByte(if (password != null) 2 else 1); output.flush()
        val type = input.readUnsignedByte()
        if (password != null) {
            val challenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
            output.write(challenge); output.flush()
            val answer = ByteArray(16).also { input.readFully(it) }
            // Both a wrong answer and a type other than 2 count as a refused login.
            if (type != 2 || !answer.contentEquals(des(password, challenge))) {
                refusedLogins++
                val reason = "Authentication failed".toByteArray()
                // SecurityResult 1 with a reason string. The return lets the accept loop close the
                // socket.
                output.writeInt(1); output.writeInt(reason.size); output.write(reason); output.flush()
                return
            }
        }
        output.writeInt(0)
        output.flush()
        // The ClientInit shared flag is read and ignored.
        input.readUnsignedByte() // ClientInit
        // client and out are set only after ServerInit is written, so flush cannot send an update
        // before it.
        synchronized(lock) {
            output.writeShort(width); output.writeShort(height)
            // 32 bits per pixel, depth 24, little-endian, true colour, each maximum 255, shifts
            // 16/8/0, then three padding bytes.
            output.write(byteArrayOf(32, 24, 0, 1, 0, 255.toByte(), 0, 255.toByte(), 0, 255.toByte(), 16, 8, 0, 0, 0, 0))
            val name = "test desktop".toByteArray()
            output.writeInt(name.size); output.write(name); output.flush()
            client = socket
            out = output
        }
        while (true) {
            // An unknown message type ends the connection, because its length cannot be known.
            when (input.readUnsignedByte()) {
                0 -> {
                    input.skipNBytes(3)
                    // Depth, big-endian and true-colour flags are skipped. flush always writes the
                    // lowest byte first.
                    val bpp = input.readUnsignedByte(); input.skipNBytes(3)
                    val rMax = input.readUnsignedShort(); val gMax = input.readUnsignedShort(); val bMax = input.readUnsignedShort()
                    val rs = input.readUnsignedByte(); val gs = input.readUnsignedByte(); val bs = input.readUnsignedByte()
                    input.skipNBytes(3)
                    // For example, a client asking for 16 bits per pixel gets 2 bytes per pixel.
                    synchronized(lock) { bytesPerPixel = bpp / 8; format = intArrayOf(rMax, gMax, bMax, rs, gs, bs) }
                }
                2 -> {
                    input.skipNBytes(1)
                    encodings = List(input.readUnsignedShort()) { input.readInt() }
                    synchronized(lock) {
                        // A client that lists -308 (ExtendedDesktopSize) gets a layout rectangle,
                        // with reason 0, in its next update.
                        layoutChanged = -308 in encodings
                        layoutReason = 0
                    }
                }
                3 -> {
                    // A non-incremental request forces the full frame. The requested region is
                    // skipped, and updates always cover the whole screen.
                    val incremental = input.readUnsignedByte() == 1
                    input.skipNBytes(8)
                    synchronized(lock) {
                        requestPending = true
                        if (!incremental) dirty = true
                        flush()
                    }
                }
                4 -> {
                    val down = input.readUnsignedByte() == 1; input.skipNBytes(2)
                    val sym = input.readInt().toLong() and 0xFFFF_FFFFL
                    if (down) keysDown.add(sym)
                }
                5 -> {
                    val buttons = input.readUnsignedByte(); val x = input.readUnsignedShort(); val y = input.readUnsignedShort()
                    // A press is button bit 1 being set now but not in the previous event, so it
                    // must be checked before the add. For example, buttons 0 then 1 paint a mark;
                    // 1 then 1 (a drag) do not.
                    val pressed = buttons and 1 != 0 && (pointer.lastOrNull()?.third ?: 0) and 1 == 0
                    pointer.add(Triple(x, y, buttons))
                    // The mark is centred on the point and clipped at the top and left edges, so a
                    // click at (0,0) paints 0..2 on each axis.
                    if (pressed) fill((x - 1).coerceAtLeast(0), (y - 1).coerceAtLeast(0), 3, 3, MARK)
                }
                6 -> {
                    input.skipNBytes(3)
                    val bytes = ByteArray(input.readInt()).also { input.readFully(it) }
                    cutTexts.add(String(bytes, Charsets.ISO_8859_1))
                }
                251 -> {
                    input.skipNBytes(1)
                    val w = input.readUnsignedShort(); val h = input.readUnsignedShort()
                    // Skips the padding, then 16 bytes for each screen entry.
                    val screens = input.readUnsignedByte(); input.skipNBytes(1 + 16L * screens)
                    synchronized(lock) {
                        if (allowResize) {
                            width = w; height = h
                            // A resize clears the screen to BACKGROUND.
                            pixels = IntArray(w * h) { BACKGROUND }
                            layoutStatus = 0
                            dirty = true
                        } else {
                            // Refused: the size stays as it was and status 1 is sent.
                            layoutStatus = 1
                        }
                        layoutChanged = true
                        layoutReason = 1
                        flush()
                    }
                }
                else -> return
            }
        }
    }

    /** Sends what changed, if the client asked for an update; holds the lock. */
    private fun flush() {
        val o = out ?: return
        // With nothing to send, the request stays pending, so the next change goes out at once.
        if (!requestPending || (!dirty && copies.isEmpty() && !layoutChanged)) return
        requestPending = false
        // For example, two copies plus a dirty frame plus a layout change give 4 rectangles.
        val rects = copies.size + (if (dirty) 1 else 0) + (if (layoutChanged) 1 else 0)
        o.writeByte(0); o.writeByte(0); o.writeShort(rects)
        if (layoutChanged) {
            // ExtendedDesktopSize: reason 1 answers this client's SetDesktopSize.
            o.writeShort(layoutReason)
            // In this rectangle x carries the reason and y the status, followed by one screen with
            // id 0 covering the whole desktop.
            o.writeShort(layoutStatus); o.writeShort(width); o.writeShort(height); o.writeInt(-308)
            o.writeByte(1); o.write(ByteArray(3))
            o.writeInt(0); o.writeShort(0); o.writeShort(0); o.writeShort(width); o.writeShort(height); o.writeInt(0)
            layoutChanged = false
        }
        // CopyRect is encoding 1, followed by the source x and y. Copies go before the Raw
        // rectangle, so a dirty frame sent in the same update overwrites them.
        for (c in copies) {
            o.writeShort(c[0]); o.writeShort(c[1]); o.writeShort(c[2]); o.writeShort(c[3]); o.writeInt(1)
            o.writeShort(c[4]); o.writeShort(c[5])
        }
        copies.clear()
        if (dirty) {
            o.writeShort(0); o.writeShort(0); o.writeShort(width); o.writeShort(height); o.writeInt(0)
            val buf = ByteArray(width * height * bytesPerPixel)
            for (i in 0 until width * height) {
                val p = pixels[i]
                // Each channel is scaled from 0..255 to the client's maximum and shifted. For
                // RGB565 (maxima 31/63/31, shifts 11/5/0), red 0xFF gives 31 shl 11.
                val v = (((p shr 16 and 0xFF) * format[0] / 255) shl format[3]) or
                    (((p shr 8 and 0xFF) * format[1] / 255) shl format[4]) or
                    (((p and 0xFF) * format[2] / 255) shl format[5])
                // Bytes are written lowest first.
                for (b in 0 until bytesPerPixel) buf[i * bytesPerPixel + b] = (v shr (8 * b)).toByte()
            }
            o.write(buf)
            dirty = false
        }
        o.flush()
    }

    override fun close() {
        server.close()
        // Closing the client socket makes serve's blocking read throw.
        client?.close()
    }

    companion object {
        const val BACKGROUND = 0xFF203040.toInt()
        const val MARK = 0xFFFFFFFF.toInt()

        /** The VNC password answer, done here apart from the client's code: the key's bits mirrored per byte. */
        fun des(password: String, challenge: ByteArray): ByteArray {
            // The key is the password's first 8 Latin-1 bytes, zero-padded, with each byte's bits
            // reversed. For example, 'a' (0x61) becomes 0x86.
            val key = ByteArray(8) { i ->
                val b = password.toByteArray(Charsets.ISO_8859_1).getOrElse(i) { 0 }.toInt() and 0xFF
                var r = 0
                for (bit in 0 until 8) if (b and (1 shl bit) != 0) r = r or (0x80 shr bit)
                r.toByte()
            }
            // With ECB and no padding, each 8-byte half of the 16-byte challenge is encrypted on
            // its own.
            return Cipher.getInstance("DES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES")) }.doFinal(challenge)
        }
    }
}
