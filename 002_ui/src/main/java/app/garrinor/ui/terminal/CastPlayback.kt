package app.garrinor.ui.terminal

import androidx.compose.runtime.Stable

import app.garrinor.shared.terminal.Asciicast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * A cast playback. It owns its coroutine [scope] and cancels it when explicitly stopped.
 *
 * [terminal] is a plain [TerminalScreenState] over [player].
 */
@Stable
class CastPlayback(
    val cast: Asciicast,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Player and screen share this one scope, so stop cancels both together.
     */
    val player: CastPlayer = CastPlayer(cast, scope)
    val terminal: TerminalScreenState = TerminalScreenState(player, scope)

    /** Whether [stop] has been called. */
    var stopped: Boolean = false
        private set
    private var started = false

    /** Starts the event timeline exactly once; does nothing after [stop]. */
    fun start() {
        // A repeat start would call play() again. Once stopped, the scope is cancelled, so
        // starting is refused.
        if (started || stopped) return
        started = true
        player.play()
    }

    /** Explicit stop: cancels the playback scope. */
    fun stop() {
        // Repeat calls return early. Cancellation is one-way, so a stopped playback never
        // restarts.
        if (stopped) return
        stopped = true
        scope.cancel()
    }
}
