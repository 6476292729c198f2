/*
 * Plays an Asciicast through CastPlayer under runTest's virtual clock, so event times pass without
 * real waiting. Each "o" event's text comes out on output as bytes at its time, while the "r"
 * event is not part of the output. play() leaves the state Open, and the player closes once the
 * last event is out or close() is called.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.terminal.Asciicast
import app.garrinor.shared.terminal.AsciicastEvent
import app.garrinor.shared.terminal.TerminalState
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class CastPlayerTest {
    /**
     * Event times are in seconds, so the last one, at 1.0, falls at 1000 ms of virtual time.
     */
    private val cast = Asciicast(
        80, 24, null,
        listOf(
            AsciicastEvent(0.1, "o", "a"),
            AsciicastEvent(0.3, "r", "100x30"),
            AsciicastEvent(0.5, "o", "b"),
            AsciicastEvent(1.0, "o", "✓"),
        ),
    )

    @Test
    fun `play prints the output at its times and closes at the end, close stops it early`() = runTest {
        val player = CastPlayer(cast, this)
        player.play()
        assertEquals(TerminalState.Open, player.state.value)
        // Collected only after play: nothing printed before the screen subscribes is lost.
        assertEquals(listOf("a", "b", "✓"), player.output.toList().map { it.decodeToString() })
        // Collecting output advanced the virtual clock to the last event's time, 1000 ms.
        assertEquals(1000L, testScheduler.currentTime)
        assertEquals(TerminalState.Closed(), player.state.value)

        val stopped = CastPlayer(cast, this)
        stopped.play()
        // At 200 ms only "a", due at 100 ms, has been printed.
        advanceTimeBy(200)
        stopped.close()
        // close() ends the output flow, so toList returns with "a" alone, and the "b" due at 500
        // ms is never printed.
        assertEquals(listOf("a"), stopped.output.toList().map { it.decodeToString() })
        assertEquals(TerminalState.Closed(), stopped.state.value)
    }
}
