package app.garrinor.ui.vault

import androidx.compose.runtime.internal.StabilityInferred

/**
 * The idle-lock timer's bookkeeping, as a value.
 *
 * The ticker stays thin: it ticks, feeds time in, and reacts. Everything
 * about *when* is decided here, on plain numbers, so it can be exercised without
 * a clock or a scheduler.
 */
internal class IdleLockPolicy(private val idleMs: Long) {

    /**
     * A zero threshold would also make tickMs zero.
     */
    init {
        require(idleMs > 0) {
            "idle threshold must be positive; 'no auto-lock' is a null policy, not a zero one"
        }
    }

    /** How often the ticker should wake. Fine enough that the threshold is checked promptly. */
    val tickMs: Long = (idleMs / 10).coerceIn(minOf(1_000L, idleMs), idleMs)

    // Interacted-with flag consumed by the next tick, plus the quiet-time
    // accumulated since then.
    private var touched = false
    private var quietMs = 0L

    // Deferral is bounded by its own deadline: ten thresholds, at most one hour.
    private val maxDeferralMs: Long = (idleMs * 10).coerceAtMost(60L * 60_000L)
    private var deferredMs = 0L

    /** Fresh session — quiet time belongs to the session, not the process. */
    fun restart() {
        touched = false
        quietMs = 0L
        deferredMs = 0L
    }

    fun touch() {
        touched = true
    }

    /**
     * One tick has elapsed. Returns true when the vault should lock.
     *
     * [workInFlight] defers the lock, but only to [maxDeferralMs].
     */
    fun onTick(workInFlight: Boolean): Boolean {
        // A touch ends the whole quiet run, including deferral already used, so the full budget
        // returns.
        if (touched) {
            touched = false
            quietMs = 0L
            deferredMs = 0L
            return false
        }
        quietMs += tickMs
        if (quietMs < idleMs) return false
        // Each deferral banks a full threshold and restarts counting. With idleMs 60_000 the
        // budget is 600_000, so continuous work locks after eleven quiet minutes.
        if (workInFlight && deferredMs < maxDeferralMs) {
            deferredMs += quietMs
            quietMs = 0L
            return false
        }
        return true
    }
}
