/*
 * Turns a live RemoteDesktopSession into Compose state and sends the view's input back to it. run
 * collects the session's events on the session's own thread. Frame changes go to a conflated
 * channel, which the surface drains by calling publishFrame; publishFrame copies the framebuffer
 * into a reused Skia bitmap. All other events are applied in order on a separate coroutine, each
 * in its own snapshot. Input methods drop everything while viewOnly, and the pointer, lock keys
 * and clipboard skip repeats of what was last sent. Window-size requests wait for the size to
 * settle and run in the scope the controller gives.
 */
package app.garrinor.ui.remote

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import app.garrinor.shared.graphics.RemoteCursor
import app.garrinor.shared.graphics.RemoteDesktopSession
import app.garrinor.shared.graphics.RemoteEvent
import app.garrinor.shared.graphics.RemoteKeyEvent
import app.garrinor.shared.rdp.RdpImageQuality
import app.garrinor.ui.vnc.VncCursorImage
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/** What the server lets this view do: draw its cursor here ([cursorHandover]), change its size ([canResize]). */
data class RemoteCapabilities(val cursorHandover: Boolean = false, val canResize: Boolean = false)

/** Drawing times of the surface, read by the stats overlay; plain fields, as they are written while drawing. */
class RenderStats {
    /**
     * Volatile, so a value written on the drawing thread is seen by the overlay that reads it.
     */
    @Volatile
    var lastDrawNanos = 0L
        private set

    @Volatile
    var frames = 0L
        internal set

    /**
     * Keeps only the latest draw's duration; nothing is averaged.
     */
    fun drawTime(nanos: Long) {
        lastDrawNanos = nanos
    }
}

/**
 * One live remote desktop as the surface shows it: the latest image ([imageBitmap], renewed by
 * [publishFrame] when [frameRequests] says the session changed it), the remote cursor and
 * clipboard, and the input going the other way — pointer, keys with the record of what is held,
 * lock keys, the clipboard, and the size of the window when it is to follow it.
 */
@Stable
class RemoteDesktopScreenState internal constructor(
    private val session: RemoteDesktopSession,
    private val scope: CoroutineScope,
    resizeToWindow: Boolean,
) {
    /** The desktop's name from the server (untrusted). */
    var serverName: String by mutableStateOf(session.name)
        /**
         * Starts as the session's name at construction and is read from the session again on every
         * publishFrame.
         */
        private set

    /**
     * Zero until the first frame with a positive size is published.
     */
    var desktopSize: IntSize by mutableStateOf(IntSize.Zero)
        private set

    /** The image as last published; its pixels change in place, [frame] tells when. */
    var imageBitmap: ImageBitmap by mutableStateOf(ImageBitmap(1, 1))
        private set

    /** Counts published frames; reading it subscribes a draw to them. */
    var frame: Int by mutableIntStateOf(0)
        private set

    /**
     * Conflated: any number of trySend calls between two reads leave a single element. Five
     * changes made before the surface catches up cost one publishFrame, and trySend never blocks
     * the session's thread.
     */
    private val frameTicks = Channel<Unit>(Channel.CONFLATED)

    /** One element each time the session has changed the image since the last [publishFrame]. */
    val frameRequests: Flow<Unit> = frameTicks.receiveAsFlow()

    /** Zoom on top of the fit, 1 = fitted. */
    var userScale: Float by mutableFloatStateOf(1f)

    /** Pan in canvas pixels on top of the centred fit. */
    var userOffset: Offset by mutableStateOf(Offset.Zero)

    /** The cursor the server handed over, null while it draws its own (or wants none shown). */
    var cursor: VncCursorImage? by mutableStateOf(null)
        private set

    /** Where the server itself last put the pointer, until the local pointer moves again. */
    var serverPointer: IntOffset? by mutableStateOf(null)
        private set

    /** The server wants the local system cursor shown instead of a sprite; neither protocol here asks. */
    val systemCursor: Boolean get() = false

    /**
     * Both flags start false and change only through the server's events in apply.
     */
    var capabilities: RemoteCapabilities by mutableStateOf(RemoteCapabilities())
        private set

    /** Shows the desktop without sending any input to it. */
    var viewOnly: Boolean by mutableStateOf(false)

    var showStats: Boolean by mutableStateOf(false)

    /**
     * One instance for the life of the screen; publishFrame counts frames into it.
     */
    val renderStats = RenderStats()

    /** Whether clipboard text crosses between here and the server at all. */
    var clipboardShared: Boolean by mutableStateOf(true)
        internal set

    /** The server's clipboard as it last sent it while shared; null until then. */
    var serverClipboard: String? by mutableStateOf(null)
        private set

    /**
     * Any change re-runs the resize check. Turning it on asks for the current viewport size once
     * that size settles.
     */
    internal var resizeToWindow: Boolean = resizeToWindow
        set(value) {
            field = value
            requestWindowSize()
        }

    /**
     * Records what onKey sent down, so that syncModifiers and notifyFocus know what to release.
     */
    private val heldKeys = HeldKeys()
    /**
     * The last x, y and button mask sent, kept so identical samples can be skipped.
     */
    private var lastPointer: Triple<Int, Int, Int>? = null
    /**
     * Null until the first onLockKeys call, so that first call always reaches the server.
     */
    private var lastLocks: LockKeys? = null
    /** The text last exchanged either way, so a clipboard doesn't bounce back to where it came from. */
    private var lastClipboard: String? = null
    /**
     * Null until onViewportSize is called, so no resize is requested before the surface has
     * reported its size.
     */
    private var viewport: RemoteViewport? = null
    private var resizeJob: Job? = null
    /**
     * Reused while frames keep the same size, and replaced on any change of size.
     */
    private var bitmap: Bitmap? = null

    /** Runs the session until it ends: its events become this state; throws what broke it. */
    internal suspend fun run() = coroutineScope {
        // Unlimited, so trySend from the session's thread always succeeds while the channel is
        // open, and no event is dropped or made to wait.
        val events = Channel<RemoteEvent>(Channel.UNLIMITED)
        // Applied here one by one, in order, rather than on the session's reading thread.
        // Each in a snapshot of its own, so the UI hears of it from whatever thread this runs on.
        launch { for (event in events) Snapshot.withMutableSnapshot { apply(event) } }
        // Gets the first image published before the session reports any change.
        frameTicks.trySend(Unit)
        try {
            // Frames bypass the ordered queue and go to the conflated channel. Every other event
            // is queued so it keeps its order.
            session.run { event ->
                if (event is RemoteEvent.Frame) frameTicks.trySend(Unit) else events.trySend(event)
            }
        } finally {
            // Closing the queue ends the consumer's loop once it drains, which lets coroutineScope
            // return. Without it, run would not finish even after the session ends.
            events.close()
        }
    }

    private fun apply(event: RemoteEvent) {
        // Frame is handled here too so the when covers every event, although run routes frames
        // past this queue.
        when (event) {
            is RemoteEvent.Clipboard -> if (clipboardShared) {
                // Stored as lastClipboard so that the same text, read back from the local
                // clipboard, is not sent to the server again.
                lastClipboard = event.text
                serverClipboard = event.text
            }
            is RemoteEvent.Cursor -> {
                // An empty sprite gives a null cursor, but cursorHandover is still set.
                cursor = cursorImage(event.cursor)
                capabilities = capabilities.copy(cursorHandover = true)
            }
            is RemoteEvent.PointerMoved -> serverPointer = IntOffset(event.x, event.y)
            is RemoteEvent.Resizable -> {
                // The server may allow resizing only after the viewport is known, so the viewport
                // size is asked for again here.
                capabilities = capabilities.copy(canResize = event.resizable)
                requestWindowSize()
            }
            RemoteEvent.Frame -> frameTicks.trySend(Unit)
        }
    }

    /** Copies the session's current image into [imageBitmap] and bumps [frame]. */
    fun publishFrame() {
        // For a framebuffer with a zero side, the callback returns early and leaves the previous
        // image, size and bitmap as they were, while frame still counts up.
        session.framebuffer.read { width, height, pixels ->
            if (width <= 0 || height <= 0) return@read
            // At the same size, the old bitmap's pixels are overwritten in place and imageBitmap
            // stays the same object, so frame is what tells readers to redraw. A new size, say
            // 1920×1080 to 1280×720, allocates a new bitmap and a new imageBitmap.
            val target = bitmap?.takeIf { it.width == width && it.height == height }
                ?: Bitmap().also {
                    it.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE))
                    bitmap = it
                    imageBitmap = it.asComposeImageBitmap()
                }
            // Little-endian ARGB ints are BGRA bytes.
            val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            // The buffer holds four bytes per pixel and is allocated anew for every frame, so a
            // 1920×1080 image needs 8,294,400 bytes.
            bytes.asIntBuffer().put(pixels)
            target.installPixels(bytes.array())
            desktopSize = IntSize(width, height)
        }
        serverName = session.name
        renderStats.frames++
        frame++
    }

    /** The surface's size changed; with resize-to-window on, the desktop follows once it settles. */
    fun onViewportSize(viewport: RemoteViewport) {
        this.viewport = viewport
        requestWindowSize()
    }

    private fun requestWindowSize() {
        // Nothing is requested while the viewport is unknown, the option is off, the server cannot
        // resize, or the view has a zero side.
        val view = viewport ?: return
        if (!resizeToWindow || !capabilities.canResize || view.size.width <= 0 || view.size.height <= 0) return
        // Each call cancels the pending request, so only the last size reported within
        // RESIZE_SETTLE_MS is sent. For example, 800×600, 810×600 and 820×600 reported a tenth of
        // a second apart send only 820×600, 300 ms after the last report.
        resizeJob?.cancel()
        resizeJob = scope.launch {
            // A window being dragged reports every step; only where it comes to rest is asked for.
            delay(RESIZE_SETTLE_MS)
            // Skipped when the desktop already has that size, as it does once the server has
            // applied an earlier request.
            if (view.size != desktopSize) session.resize(view.size.width, view.size.height, view.density)
        }
    }

    /** The pointer at desktop pixel [x],[y] with [mask] buttons; [repeat] sends it even when nothing changed (wheel notches). */
    fun onPointer(x: Int, y: Int, mask: Int, repeat: Boolean = false) {
        if (viewOnly) return
        val sample = Triple(x, y, mask)
        // An identical x, y and mask is dropped unless repeat is set, so a still pointer sends
        // nothing twice. A wheel notch repeats the same sample and needs repeat to be sent.
        if (!repeat && sample == lastPointer) return
        lastPointer = sample
        // The local pointer now leads, so the position the server last reported is forgotten.
        serverPointer = null
        session.sendPointer(x, y, mask)
    }

    /** Releases whatever modifier the server still holds that [local] no longer does, [except] the one now being pressed. */
    fun syncModifiers(local: RemoteModifiers, except: RemoteModifier? = null) {
        if (viewOnly) return
        for (release in heldKeys.outOfStep(local, except)) session.sendKey(release, false)
    }

    /** A key going [down] or up; [modifier] says which modifier it is, if one. */
    fun onKey(event: RemoteKeyEvent, down: Boolean, modifier: RemoteModifier?) {
        if (viewOnly) return
        // Recorded before sending, so later releases know the key is down.
        heldKeys.record(event, down, modifier)
        session.sendKey(event, down)
    }

    /** The local lock keys; the server is brought to them when they change. */
    fun onLockKeys(locks: LockKeys) {
        // An unchanged lock state is not sent again, but the first call always is.
        if (viewOnly || locks == lastLocks) return
        lastLocks = locks
        session.syncLocks(locks.scroll, locks.num, locks.caps)
    }

    /** Focus leaving the surface releases every key the server still holds, so none sticks down. */
    fun notifyFocus(focused: Boolean) {
        // Gaining focus does nothing; only losing it releases keys. viewOnly is not checked here,
        // so keys held before view-only was turned on are still let go.
        if (focused) return
        for (release in heldKeys.releaseAll()) session.sendKey(release, false)
    }

    /** The local clipboard's [text], sent to the server while sharing is on. */
    fun onLocalClipboard(text: String) {
        // Text equal to lastClipboard is either what the server sent or what was already sent to
        // it, so it is not sent back. After the server sends "abc", a local clipboard of "abc"
        // stays here.
        if (!clipboardShared || text == lastClipboard) return
        lastClipboard = text
        session.sendClipboard(text)
    }

    fun toggleClipboardShared() {
        clipboardShared = !clipboardShared
        // Turning sharing off also forgets the server's clipboard. lastClipboard is kept, so that
        // same text is still not resent when sharing comes back on.
        if (!clipboardShared) serverClipboard = null
    }

    internal fun setQuality(quality: RdpImageQuality) = session.setQuality(quality)

    /**
     * The controller calls this from the finally block around run.
     */
    internal fun close() = session.close()

    private fun cursorImage(cursor: RemoteCursor): VncCursorImage? {
        // An empty sprite is the server asking for no cursor at all.
        if (cursor.width <= 0 || cursor.height <= 0) return null
        val sprite = Bitmap()
        // Unpremultiplied alpha keeps the sprite's transparent pixels, unlike the opaque frame.
        // The ints are laid out as little-endian bytes, the same way as for frames.
        sprite.allocPixels(ImageInfo(cursor.width, cursor.height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
        val bytes = ByteBuffer.allocate(cursor.argb.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asIntBuffer().put(cursor.argb)
        sprite.installPixels(bytes.array())
        // The hotspot is passed along unchanged with the sprite's size.
        return VncCursorImage(sprite.asComposeImageBitmap(), null, cursor.width, cursor.height, cursor.hotspotX, cursor.hotspotY)
    }

    private companion object {
        /**
         * How long to wait after the last size report before asking the server to resize.
         */
        const val RESIZE_SETTLE_MS = 300L
    }
}
