package app.garrinor.ui.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A one-shot claim armed when `enabled` turns on, kept until [done] or until
 * `enabled` turns off. [carried] is a separate observable flag set by [raise]
 * and cleared by [carriedDone].
 */
internal class PendingClaim {
    /**
     * Starts false, so the first call with enabled true counts as a rising edge.
     */
    private var enabledBefore = false
    private var pending = false

    /** Observable flag set by [raise] and cleared by [carriedDone]. */
    var carried by mutableStateOf(false)
        private set

    /** Records `enabled` and returns whether the claim is pending: armed on a rising edge, cleared while disabled. */
    fun wanted(enabled: Boolean): Boolean {
        // Only a false-to-true change arms the claim. Staying enabled after done() leaves it
        // cleared until enabled drops and rises again.
        val rising = enabled && !enabledBefore
        enabledBefore = enabled
        if (!enabled) {
            pending = false
        } else if (rising) {
            pending = true
        }
        return pending
    }

    fun done() {
        pending = false
    }

    fun raise() {
        carried = true
    }

    fun carriedDone() {
        carried = false
    }
}
