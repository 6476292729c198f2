/*
 * Runs one remote desktop tab through its lifecycle. open stores how to connect and the tab's
 * settings, then start launches a job in the given scope that connects, builds a
 * RemoteDesktopScreenState and runs it until it ends. Status moves from Idle to Connecting, then
 * to Connected, Failed or Ended, each step published in its own snapshot because the job may run
 * off the UI thread. close cancels the job and returns to Idle. Resize and quality changes update
 * this controller, then the saving callback, then any live screen, and they are kept for the next
 * connection.
 */
package app.garrinor.ui.remote

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import app.garrinor.shared.graphics.RemoteDesktopSession
import app.garrinor.shared.rdp.RdpImageQuality
import app.garrinor.shared.vnc.VncAuthException
import java.io.EOFException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Why a remote desktop could not be had. */
enum class RemoteFailure {
    /** The server refused the login. */
    AuthRefused,

    /** Nothing answered at the address. */
    Unreachable,

    /** Anything else; the status carries the detail. */
    Other,
}

/** Where a remote desktop tab stands. */
sealed interface RemoteDesktopStatus {
    data object Idle : RemoteDesktopStatus

    data object Connecting : RemoteDesktopStatus

    data class Connected(val screen: RemoteDesktopScreenState) : RemoteDesktopStatus

    data class Failed(val reason: RemoteFailure, val detail: String?) : RemoteDesktopStatus

    /** The server closed the session. */
    data object Ended : RemoteDesktopStatus
}

/**
 * One remote desktop tab, VNC or RDP: opens the session, holds its [status] and [screen], and keeps
 * the tab's resize-to-window and image-quality settings, reporting each change to the host it came
 * from. Work runs in [scope].
 */
@Stable
class RemoteDesktopController(private val scope: CoroutineScope) {
    /**
     * Only start, close and publish change it. While Connected, it carries the screen that the
     * screen property returns.
     */
    var status: RemoteDesktopStatus by mutableStateOf(RemoteDesktopStatus.Idle)
        private set

    /** The live desktop, while connected. */
    val screen: RemoteDesktopScreenState? get() = (status as? RemoteDesktopStatus.Connected)?.screen

    var resizeToWindow: Boolean by mutableStateOf(true)
        private set

    var quality: RdpImageQuality by mutableStateOf(RdpImageQuality.Medium)
        private set

    /**
     * Null until open is called, so reconnect does nothing before then.
     */
    private var connect: (suspend () -> RemoteDesktopSession)? = null
    private var onResizeToWindow: (Boolean) -> Unit = {}
    private var onQuality: (RdpImageQuality) -> Unit = {}
    private var shareClipboard = true
    private var job: Job? = null

    /**
     * Opens the session [connect] makes, showing it with [resizeToWindow] and [quality] and the
     * clipboard shared when [shareClipboard]; the callbacks save the user's changes of the first two.
     */
    fun open(
        connect: suspend () -> RemoteDesktopSession,
        resizeToWindow: Boolean = true,
        onResizeToWindow: (Boolean) -> Unit = {},
        quality: RdpImageQuality = RdpImageQuality.Medium,
        onQuality: (RdpImageQuality) -> Unit = {},
        shareClipboard: Boolean = true,
    ) {
        this.connect = connect
        this.shareClipboard = shareClipboard
        this.resizeToWindow = resizeToWindow
        this.onResizeToWindow = onResizeToWindow
        this.quality = quality
        this.onQuality = onQuality
        start()
    }

    /** Opens the same session again, after a failure or an end. */
    fun reconnect() {
        if (connect != null) start()
    }

    /**
     * Given another JVM name because the property's private setter already has the name
     * setResizeToWindow with a Boolean parameter.
     */
    @JvmName("changeResizeToWindow")
    fun setResizeToWindow(on: Boolean) {
        resizeToWindow = on
        onResizeToWindow(on)
        // With no live screen, the value is still stored, and start hands it to the next screen it
        // builds.
        screen?.resizeToWindow = on
    }

    @JvmName("changeQuality")
    fun setQuality(quality: RdpImageQuality) {
        this.quality = quality
        onQuality(quality)
        // Also kept for later: start sends the stored quality to each new session before
        // publishing it as Connected.
        screen?.setQuality(quality)
    }

    /** Ends the session; the tab is done with it. */
    fun close() {
        // Cancelling runs the job's finally block, which closes the screen and its session if one
        // was made.
        job?.cancel()
        job = null
        status = RemoteDesktopStatus.Idle
    }

    private fun start() {
        val open = connect ?: return
        // Cancels any earlier attempt or running session first, which is then closed through its
        // own finally block. The status is set directly here, not through publish.
        job?.cancel()
        status = RemoteDesktopStatus.Connecting
        job = scope.launch {
            // Cancellation is rethrown before the general catch, so closing or restarting the tab
            // is never reported as a failure.
            val session = try {
                open()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                publish(failure(e))
                return@launch
            }
            // The screen gets this job's own scope, so its pending resize requests are cancelled
            // together with the job.
            val screen = RemoteDesktopScreenState(session, this, resizeToWindow)
            screen.clipboardShared = shareClipboard
            try {
                // The session gets the tab's quality before the UI is told it is connected.
                session.setQuality(quality)
                publish(RemoteDesktopStatus.Connected(screen))
                screen.run()
                publish(RemoteDesktopStatus.Ended)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An EOFException counts as the server closing the session, so it is reported as
                // Ended rather than as a failure.
                publish(if (e is EOFException) RemoteDesktopStatus.Ended else failure(e))
            } finally {
                // Runs on every exit, cancellation included, so each screen built here is closed
                // by this job.
                screen.close()
            }
        }
    }

    /** Sets the status in a snapshot of its own, so the UI hears of it from whatever thread this runs on. */
    private fun publish(next: RemoteDesktopStatus) = Snapshot.withMutableSnapshot { status = next }

    /**
     * Maps an exception to one of three failures. A refused VNC login is AuthRefused, and the four
     * socket errors are Unreachable. Anything else is Other with its message, or with its class's
     * simple name when there is no message, for example "IllegalStateException".
     */
    private fun failure(e: Exception): RemoteDesktopStatus.Failed = when (e) {
        is VncAuthException -> RemoteDesktopStatus.Failed(RemoteFailure.AuthRefused, e.message)
        is ConnectException, is UnknownHostException, is NoRouteToHostException, is SocketTimeoutException ->
            RemoteDesktopStatus.Failed(RemoteFailure.Unreachable, e.message)
        else -> RemoteDesktopStatus.Failed(RemoteFailure.Other, e.message ?: e.javaClass.simpleName)
    }
}
