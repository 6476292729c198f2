package app.garrinor.ui.vault

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

private const val MIN_TICK_MS = 1_000L
private const val TICKS_PER_WINDOW = 10
private const val MAX_DEFERRAL_WINDOWS = 10
private const val MAX_DEFERRAL_MS = 60 * 60_000L // 60 min

/**
 * The idle-lock timer's bookkeeping, as a value.
 *
 * The ticker stays thin: it ticks, feeds time in, and reacts. Everything
 * about *when* is decided here, on plain numbers, so it can be exercised without
 * a clock or a scheduler.
 *
 * The timer is *interaction-driven*, not a clock that swallows interactions:
 * the lock fires only after the user goes silent for the window, and resets on
 * each poke. While work is in flight it defers — re-arming the idle window
 * without expiring — so busy work holds the lock off. Once the deadline
 * elapses it flags expiry and disarms so the lock fires once; each unlock
 * [restart]s it.
 */
@Stable
internal class IdleLockPolicy(private val idleMs: Long) {
    private val _expired = mutableStateOf(false)

    val isExpired: Boolean get() = _expired.value

    val armed: Boolean get() = _armed
    private var _armed = true

    /**
     * A zero threshold would also make tickMs zero.
     */
    init {
        require(idleMs > 0) {
            "idle threshold must be positive; 'no auto-lock' is a null policy, not a zero one"
        }
    }

    /**
     * How often the ticker should wake. Fine enough that the threshold is checked promptly: one
     * tenth of the window, but at least MIN_TICK_MS: a 300_000 ms timeout ticks every 30_000 ms,
     * while a 5_000 ms timeout clamps to 1_000 ms.
     */
    val tickMs: Long = (idleMs / TICKS_PER_WINDOW).coerceIn(minOf(MIN_TICK_MS, idleMs), idleMs)

    // Interacted-with flag consumed by the next tick, plus the quiet-time
    // accumulated since then.
    private var touched = false
    private var quietMs = 0L

    // Deferral is bounded by its own deadline: ten thresholds, at most one hour.
    private val maxDeferralMs: Long = (idleMs * MAX_DEFERRAL_WINDOWS).coerceAtMost(MAX_DEFERRAL_MS)
    private var deferredMs = 0L

    /** Fresh session — quiet time belongs to the session, not the process. */
    fun restart() {
        touched = false
        quietMs = 0L
        deferredMs = 0L
        _armed = true
        // Clears a pending expiry too, so isExpired reads false after a restart.
        _expired.value = false
    }

    fun disarm() {
        _armed = false
        _expired.value = false
    }

    fun touch() {
        // Pokes while disarmed are ignored.
        if (_armed) touched = true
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

    /**
     * Runs the shared timer against this policy on the platform tick. The host
     * provides the ticker (e.g. a Compose `LaunchedEffect` delay loop); the
     * policy stays platform-agnostic. [ticks][tick] check for expiry until the
     * loop is cancelled or the policy is [disarm]ed.
     */
    suspend fun run(
        tick: suspend (Long) -> Unit,
        workInFlight: () -> Boolean,
    ) {
        while (armed) {
            tick(tickMs)
            if (armed && onTick(workInFlight())) {
                _expired.value = true
                // Disarming ends this loop, and later ticks can't flag again; expiry fires once.
                _armed = false
            }
        }
    }
}

/**
 * Feeds interaction into [policy] so the idle timer is *interaction-driven* —
 * fired after the user goes silent rather than swallowing the interaction that
 * should reset it.
 *
 * - Keyboard: a host-wide preview tap that never consumes a key event.
 * - Pointer: observes down/up/move at [PointerEventPass.Initial] but never
 *   re-dispatches or consumes the event.
 */
internal fun Modifier.idleActivity(policy: IdleLockPolicy?): Modifier =
    if (policy == null) {
        this
    } else {
        onPreviewKeyEvent {
            policy.touch()
            false // observe only — never consume
        }.pointerInput(policy) {
            val pointer = PointerActivity()
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (pointer.isFromUser(event)) policy.touch()
                }
            }
        }
    }
