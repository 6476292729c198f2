package app.garrinor.ui.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

/**
 * A shared request handle between toolbar buttons and the code that handles them.
 *
 * Producers [raise] the request; a collector watches [pending] and [take]s the request.
 * Raising is idempotent.
 */
@Stable
class ToolbarRequest {
    /** Whether a request is waiting to be taken. */
    var pending: Boolean by mutableStateOf(false)
        /**
         * Only raise and take can change the flag.
         */
        private set

    /** Raise the request; harmless to repeat before it is taken. */
    fun raise() {
        pending = true
    }

    /** Claim a pending request, resetting the handle; returns whether there was one. */
    fun take(): Boolean {
        // Read before clearing, so only the first take after a raise returns true.
        val was = pending
        pending = false
        return was
    }
}

/**
 * Run [action] each time [request] is raised while this is composed.
 *
 * An already-raised request runs as soon as this composes. The effect is keyed on [request] and
 * its pending flag; [action] is kept up to date but does not key the effect.
 *
 * @param request Shared handle, or `null` when none exists.
 * @param action Invoked once per taken request.
 */
@Composable
fun OnToolbarRequest(request: ToolbarRequest?, action: () -> Unit) {
    val currentAction = rememberUpdatedState(action)
    // A null request counts as never pending.
    val pending = request?.pending == true
    // Keyed on pending: take() clears it, which relaunches the effect once more with false, doing
    // nothing until the next raise.
    LaunchedEffect(request, pending) {
        if (pending) {
            if (request?.take() == true) currentAction.value()
        }
    }
}
