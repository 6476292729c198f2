package app.garrinor.ui.share

import app.garrinor.shared.share.SharedSessionViewer
import kotlinx.coroutines.CancellationException

/** Asks the host for control of a watched session. */
class ControlRequester internal constructor(private val viewer: SharedSessionViewer) {
    /** Ask for control; true when the host granted it, false when it refused or the request failed. */
    suspend fun requestControlQuietly(): Boolean = try {
        viewer.requestControl()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }
}

/** Asks [viewer]'s host for control; see [ControlRequester]. */
suspend fun requestControlFrom(viewer: SharedSessionViewer) = ControlRequester(viewer).requestControlQuietly()
