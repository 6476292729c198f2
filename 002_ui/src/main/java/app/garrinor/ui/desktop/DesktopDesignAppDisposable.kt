package app.garrinor.ui.desktop

import androidx.compose.runtime.DisposableEffectResult

import app.garrinor.ui.session.SessionsController

/**
 * Disconnects every session of [liveSessions] on dispose, but only when this composition owns the
 * controller ([ownsSessions]).
 */
class DesktopDesignAppDisposable(private val ownsSessions: Boolean, private val liveSessions: SessionsController?) : DisposableEffectResult {
    /**
     * When not owned, or when the controller is null, dispose does nothing and sessions stay
     * connected.
     */
    override fun dispose() { if (ownsSessions) liveSessions?.closeAll() }
}
