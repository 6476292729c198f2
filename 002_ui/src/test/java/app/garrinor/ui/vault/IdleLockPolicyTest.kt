/*
 * Checks the idle lock policy. With a 10-second threshold it ticks once a second and expires after
 * ten quiet ticks, and a touch restarts the count. Expiry disarms the policy until restart. Busy
 * ticks defer the lock, but only by a bounded budget that a touch restores.
 */
package app.garrinor.ui.vault

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class IdleLockPolicyTest {
    @Test
    fun `locks after the idle time, a touch restarts the count, expiry fires once`() = runBlocking {
        val policy = IdleLockPolicy(10_000)
        // A 10-second threshold gives a one-second tick.
        assertEquals(1_000, policy.tickMs)
        var ticks = 0
        // run keeps calling tick until the policy expires. The touch on the fifth tick resets the
        // count.
        policy.run(tick = { if (++ticks == 5) policy.touch() }, workInFlight = { false })
        // Five quiet ticks, a touch, then ten quiet ticks reach the threshold.
        assertEquals(15, ticks)
        assertTrue(policy.isExpired)
        // Expiry disarms the policy, so it fires only once until restart.
        assertFalse(policy.armed)
        policy.restart()
        assertFalse(policy.isExpired)
    }

    @Test
    fun `busy work defers the lock up to ten windows, and a touch restores that budget`() {
        val policy = IdleLockPolicy(10_000)
        // Counts how many of n ticks report that the lock is due.
        fun quietTicks(n: Int, busy: Boolean) = (1..n).count { policy.onTick(busy) }
        assertEquals(0, quietTicks(60, busy = true))
        policy.touch()
        // After the touch, 10 quiet ticks plus ten 10-tick windows of deferral give 110 busy ticks
        // without a lock.
        assertEquals(0, quietTicks(110, busy = true))
        // The 111th busy tick exhausts the budget and the lock fires despite the work.
        assertTrue(policy.onTick(true))
        policy.disarm()
        policy.touch()
        // Once disarmed, a touch does not arm the policy again.
        assertFalse(policy.armed)
    }
}
