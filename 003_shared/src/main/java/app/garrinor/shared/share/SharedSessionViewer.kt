/*
 * Turns someone else's relayed live share into a terminal session for one viewer. A coroutine
 * started at construction reads relay events, opens and decodes each frame, and routes output to a
 * channel and control answers to the granted flag and any pending requestControl. Reading stops on
 * Goodbye, on the relay ending or failing, or on close. end then clears control, marks the session
 * closed and closes the output, and writes reach the host only while control is granted.
 */
package app.garrinor.shared.share

import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.TerminalSession
import app.garrinor.shared.terminal.TerminalState
import app.garrinor.sync.wire.ShareRelayDto
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/**
 * [account]'s view of someone else's live share, as the terminal session of a read-only pane: it
 * watches while [events] (the share's relay) is collected, prints the host's output, and sends
 * typing only while the host has granted control. [send] seals and relays a frame, [open] opens a
 * sealed one (null when it doesn't open). It closes on the host's goodbye or when the relay ends.
 */
class SharedSessionViewer(
    private val account: String,
    events: Flow<ShareRelayDto>,
    private val send: suspend (ShareFrame) -> Unit,
    private val open: (String) -> ByteArray?,
    scope: CoroutineScope,
) : TerminalSession {
    /**
     * Unlimited, so trySend from take succeeds while the session is open however slowly the
     * terminal reads; output is buffered, never dropped.
     */
    private val printed = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Open until end runs; end replaces it with Closed.
     */
    private val liveness = MutableStateFlow<TerminalState>(TerminalState.Open)
    private val granted = MutableStateFlow(false)
    /**
     * The reply awaited by the latest requestControl. It is completed by the host's Control frame
     * for this account or by end. It is volatile because the caller's coroutine writes it and the
     * relay coroutine reads it.
     */
    @Volatile private var answer: CompletableDeferred<Boolean>? = null

    /** Whether the host lets this account type. */
    val controlGranted: StateFlow<Boolean> = granted.asStateFlow()

    override val output: Flow<ByteArray> = printed.receiveAsFlow()

    override val state: StateFlow<TerminalState> = liveness.asStateFlow()

    // A relay that fails or ends ends the watch, as the goodbye does.
    private val job = scope.launch {
        // takeWhile stops collecting when take returns false. runCatching also catches the
        // cancellation from close, so end runs on every way out.
        runCatching { events.takeWhile { take(it) }.collect() }
        end()
    }

    /** Asks the host for control; true once granted, false when refused or the share ends first. */
    suspend fun requestControl(): Boolean {
        // The deferred is published before the closed check. An end that runs at the same time
        // either sees it and completes it with false, or has already marked the session Closed, so
        // the check returns false.
        val reply = CompletableDeferred<Boolean>().also { answer = it }
        if (liveness.value is TerminalState.Closed) return false
        send(ShareFrame.ControlRequest)
        return reply.await()
    }

    override suspend fun write(bytes: ByteArray) {
        // Typing without control is dropped, not queued.
        if (granted.value) send(ShareFrame.Input(bytes))
    }

    /** The host's geometry rules the share; the viewer's own size is not sent. */
    override suspend fun resize(size: PtySize) = Unit

    /** Stops watching: the relay stream closes and the host sees one viewer fewer. */
    override suspend fun close() {
        // end also runs here so the session is closed as soon as close returns. Running it twice
        // does no harm: completing a completed deferred and closing a closed channel have no
        // effect.
        job.cancel()
        end()
    }

    /** Takes one relayed event; false on the host's goodbye. */
    private fun take(event: ShareRelayDto): Boolean {
        // A missing frame, or one that fails to open or decode, becomes null and is ignored. Input
        // and ControlRequest frames are ignored too, since only the host acts on them.
        when (val frame = event.frame?.let(open)?.let { ShareFrame.decode(it) }) {
            is ShareFrame.Output -> printed.trySend(frame.bytes)
            is ShareFrame.Control -> if (frame.account == account) {
                // A later Control frame with granted false takes control back.
                granted.value = frame.granted
                answer?.complete(frame.granted)
            }
            ShareFrame.Goodbye -> return false
            else -> Unit
        }
        return true
    }

    private fun end() {
        // Control is cleared before the state turns Closed, so no write can pass once the session
        // shows Closed.
        granted.value = false
        liveness.value = TerminalState.Closed()
        printed.close()
        answer?.complete(false)
    }
}
