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
 * Shared activity-driven idle-lock gate for the unlocked shell. Poke it on
 * interaction; once the vault arms it and the deadline elapses with no
 * interaction it flags expiry and disarms so the lock fires once.
 *
 * The timer is *interaction-driven*, not a clock that swallows interactions:
 * the lock fires only after the user goes silent for the window, and resets on
 * each poke. While a dialog-like sub-screen is open it [defer]s — re-arming the
 * idle window without expiring — so an open dialog holds the lock off.
 */
@Stable
class IdleLockPolicy {
    private val _expired = mutableStateOf(false)

    val isExpired: Boolean get() = _expired.value

    private var timeoutMs: Long = 0
    private var armedAt: Long = 0
    private var lastActivityAt: Long = 0
    private var deferrals = 0

    fun arm(timeoutMs: Long, now: Long) {
        this.timeoutMs = timeoutMs
        armedAt = now
        lastActivityAt = now
        // Each arm gets a fresh deferral budget.
        deferrals = 0
        _expired.value = false
    }

    fun disarm() {
        timeoutMs = 0
        // Clears a pending expiry too, so isExpired reads false after disarm.
        _expired.value = false
    }

    fun touch() {
        // Pokes while disarmed are ignored.
        if (timeoutMs > 0) {
            lastActivityAt = System.currentTimeMillis()
        }
    }

    fun check(now: Long) {
        if (timeoutMs > 0 && now - lastActivityAt >= timeoutMs) {
            _expired.value = true
            // Zeroing the timeout disarms, so run's loop ends and later checks can't flag again;
            // expiry fires once.
            timeoutMs = 0
        }
    }

    fun defer(now: Long) {
        // Deferral is capped twice: at most MAX_DEFERRAL_WINDOWS times per arm, and only within
        // MAX_DEFERRAL_MS of arming. Past either cap defer does nothing, so an open dialog can no
        // longer hold the lock off.
        if (timeoutMs > 0 && deferrals < MAX_DEFERRAL_WINDOWS && now - armedAt < MAX_DEFERRAL_MS) {
            lastActivityAt = now
            deferrals++
        }
    }

    /**
     * Runs the shared timer against this policy on the platform tick. The host
     * provides the ticker (e.g. a Compose `LaunchedEffect` delay loop); the
     * policy stays platform-agnostic. [ticks][tick] check for expiry until the
     * loop is cancelled or the policy is [disarm]ed.
     */
    suspend fun run(
        tick: suspend (Long) -> Unit,
        now: () -> Long = System::currentTimeMillis,
    ) {
        while (armed) {
            tick(tickMs)
            check(now())
        }
    }

    val armed: Boolean get() = timeoutMs > 0
    /**
     * One tenth of the window, but at least MIN_TICK_MS: a 300_000 ms timeout ticks every 30_000
     * ms, while a 5_000 ms timeout clamps to 1_000 ms.
     */
    val tickMs: Long
        get() = maxOf(MIN_TICK_MS, timeoutMs / TICKS_PER_WINDOW)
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
fun Modifier.idleActivity(policy: IdleLockPolicy?): Modifier =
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
