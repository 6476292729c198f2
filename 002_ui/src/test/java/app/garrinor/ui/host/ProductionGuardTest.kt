/*
 * Checks the two guards around production hosts. prodConnectGate runs a connect action at once
 * unless the host carries a production tag, in which case it returns a request that runs the
 * action only on confirmation. The terminal guard policy holds back a risky line until the user
 * runs or drops it. The terminal test uses a LoopSession on a background scope that is cancelled
 * after each test.
 */
package app.garrinor.ui.host

import app.garrinor.shared.guard.ProductionGuardPolicy
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.ui.connection.until
import app.garrinor.ui.terminal.HeldInputSource
import app.garrinor.ui.terminal.LoopSession
import app.garrinor.ui.terminal.TerminalScreenState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ProductionGuardTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    @Test
    fun `a production host asks before connecting, others connect at once`() {
        val host = Host("h", "db", "10.0.0.5", 22, "root", ConnectionType.SSH)
        var connects = 0
        // A host with no tags gets no request back, and the action has already run once.
        assertNull(prodConnectGate(host) { connects++ })
        assertEquals(1, connects)
        // Tagged "#Prod", the gate returns a request and holds the action; the count stays at 1
        // until onConfirm runs it.
        val request = assertNotNull(prodConnectGate(host.copy(tags = listOf("#Prod"))) { connects++ })
        assertEquals(1, connects)
        request.onConfirm()
        assertEquals(2, connects)
    }

    @Test
    fun `the guard holds a risky line on a production terminal until it is run or dropped`() {
        val session = LoopSession()
        val terminal = TerminalScreenState(session, scope, guardPolicy = ProductionGuardPolicy(true))
        session.print("$ ")
        until("prompt shown") { terminal.screen.isNotEmpty() && terminal.cursorCol == 2 }
        terminal.typeInput("ls -l\r")
        terminal.typeInput("rm -rf /")
        session.print("rm -rf /")
        // Column 10 is the 2-column prompt plus the 8 characters of "rm -rf /", so the whole echo
        // is drawn before Enter is typed.
        until("typed line echoed") { terminal.cursorCol == 10 }
        terminal.typeInput("\r")
        assertEquals(HeldInputSource.Typed, terminal.held?.from)
        assertEquals("rm -rf /", terminal.heldAside?.line)
        // The characters of the risky line did go out; only the Enter that would run it is held.
        until("only the safe line and the typing went out") { session.input == "ls -l\rrm -rf /" }
        terminal.runHeld()
        until("held Enter sent") { session.input == "ls -l\rrm -rf /\r" }

        // A pasted block is judged line by line; dropping sends none of it.
        terminal.paste("cd /tmp\nsudo reboot\n")
        assertEquals("sudo reboot", terminal.heldAside?.line)
        terminal.dropHeld()
        assertNull(terminal.held)
        // With the guard switched off, the same kind of line goes straight to the session.
        terminal.productionGuard = false
        terminal.typeInput("shutdown now\r")
        until("sent unguarded") { session.input.endsWith("shutdown now\r") }
        assertEquals(false, session.input.contains("reboot"))
    }
}
