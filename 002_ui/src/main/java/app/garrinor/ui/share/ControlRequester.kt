package app.garrinor.ui.share

import app.garrinor.shared.share.SharedSessionViewer

/** Asks the host for control of a watched session. */
class ControlRequester internal constructor(private val viewer: SharedSessionViewer) {
    /** Ask for control; any failure is swallowed. */
    suspend fun requestControlQuietly() {
        // The result is discarded, so callers get no signal whether the request reached the host.
        runCatching { viewer.requestControl() }
    }
}

/** Asks [viewer]'s host for control; see [ControlRequester]. */
suspend fun requestControlFrom(viewer: SharedSessionViewer) = ControlRequester(viewer).requestControlQuietly()
