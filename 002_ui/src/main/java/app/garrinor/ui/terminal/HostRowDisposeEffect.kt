package app.garrinor.ui.terminal

import androidx.compose.runtime.DisposableEffectResult

import app.garrinor.shared.host.Host
import app.garrinor.ui.host.HostDragState

/**
 * Clears this host row's drop-target bounds when the row leaves composition.
 */
class HostRowDisposeEffect(
    private val dragState: HostDragState,
    private val host: Host,
) : DisposableEffectResult {
    /**
     * Compose calls dispose when the effect leaves composition or its keys change, so the bounds
     * are cleared by this host's id.
     */
    override fun dispose() {
        dragState.clearHostBounds(host.id)
    }
}
