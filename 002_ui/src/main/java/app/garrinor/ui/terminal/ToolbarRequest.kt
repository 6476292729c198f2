package app.garrinor.ui.terminal

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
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
