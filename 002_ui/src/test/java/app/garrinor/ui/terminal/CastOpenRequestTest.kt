/*
 * Checks DesktopDesignState's cast-open request. requestCastOpen changes castOpenRequested each
 * time it is called, and takeCastOpenRequest returns true once per request while leaving
 * castOpenRequested unchanged. A picker keyed on that value therefore stays open after its request
 * is taken.
 */
package app.garrinor.ui.terminal

import app.garrinor.ui.app.DesktopDesignState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class CastOpenRequestTest {
    @Test
    fun `taking the Play request leaves the key the picker runs under, and each Play changes it`() {
        val state = DesktopDesignState()
        assertFalse(state.takeCastOpenRequest())
        val idle = state.castOpenRequested
        state.requestCastOpen()
        val first = state.castOpenRequested
        assertNotEquals(idle, first)
        assertTrue(state.takeCastOpenRequest())
        assertEquals(first, state.castOpenRequested)
        // A second take of the same request returns false.
        assertFalse(state.takeCastOpenRequest())
        state.requestCastOpen()
        assertNotEquals(first, state.castOpenRequested)
        assertTrue(state.takeCastOpenRequest())
    }
}
