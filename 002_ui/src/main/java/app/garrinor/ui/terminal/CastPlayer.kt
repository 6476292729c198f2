/*
 * Plays an asciicast recording back as a terminal session. [play] starts one coroutine in the
 * given scope, which sends the output events at their recorded times into an unbounded channel.
 * The screen reads that channel through [output]. [state] starts as Open and becomes Closed in one
 * of two ways: when the collector has drained the channel after it closed, or at once when [close]
 * is called. Input and resize requests are accepted and dropped, so the player never touches a
 * connection.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.Asciicast
import app.garrinor.shared.terminal.TerminalSession
import app.garrinor.shared.terminal.TerminalState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * A recording played back as a session: [play] prints the cast's output events at their times
 * and closes once the screen has taken the last of them. Input is ignored, and the size stays the
 * view's ("r" events are not replayed, the grid follows the view).
 */
class CastPlayer(private val cast: Asciicast, private val scope: CoroutineScope) : TerminalSession {
    // Buffered, so output sent before the screen starts collecting is not lost.
    private val chunks = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Backs [state]. It is set to Closed from two places: the completion of [output], and [end].
     */
    private val liveness = MutableStateFlow<TerminalState>(TerminalState.Open)
    /**
     * The playback coroutine. It is non-null from the first [play] on, which is what makes later
     * calls do nothing.
     */
    private var job: Job? = null

    // Closed only when the collector has taken every chunk, so none is cut off by the screen's end.
    override val output: Flow<ByteArray> = chunks.receiveAsFlow().onCompletion { liveness.value = TerminalState.Closed() }

    /**
     * Exposed read-only, so only this class moves the session between Open and Closed.
     */
    override val state: StateFlow<TerminalState> = liveness

    /** Starts the playback; a second call does nothing. */
    fun play() {
        // Checked and set on the caller's thread without locking, so [play] is expected to be
        // called from one thread.
        if (job != null) return
        job = scope.launch {
            try {
                var clock = 0.0
                // Only "o" (output) events are played. Sorting by time makes the loop only ever
                // wait forward, even if the cast lists events out of order.
                for (event in cast.events.filter { it.type == "o" }.sortedBy { it.time }) {
                    // The wait is the gap since the previous played event, in milliseconds. Events
                    // at 0.5 s and 1.25 s give waits of 500 ms and then 750 ms. Equal times give
                    // 0, so no delay is made.
                    val wait = ((event.time - clock) * 1000).toLong()
                    if (wait > 0) delay(wait)
                    clock = maxOf(clock, event.time)
                    // The event text is sent as UTF-8 bytes. With the unlimited channel, send
                    // never suspends here.
                    chunks.send(event.data.encodeToByteArray())
                }
            } finally {
                // Also when the scope is cancelled, so the screen never waits on a dead player.
                chunks.close()
            }
        }
    }

    /**
     * Typed input is discarded, because a recording cannot react to it.
     */
    override suspend fun write(bytes: ByteArray) = Unit

    /**
     * The grid follows the view while the recording's own size is ignored, so there is nothing to
     * resize.
     */
    override suspend fun resize(size: PtySize) = Unit

    override suspend fun close() {
        // Cancelling the job runs the finally block in [play], which also closes the channel.
        job?.cancel()
        end()
    }

    /**
     * Marks the session Closed right away, without waiting for the collector to drain the queued
     * chunks. Closing an already closed channel does nothing, so this is harmless after the
     * finally block in [play].
     */
    private fun end() {
        liveness.value = TerminalState.Closed()
        chunks.close()
    }
}
