package app.garrinor.ui.connection

import androidx.compose.runtime.Stable
import app.garrinor.shared.ssh.KeyboardInteractiveChallenge
import app.garrinor.shared.ssh.KeyboardInteractiveResponder
import app.garrinor.ui.design.PromptQueue
import kotlinx.coroutines.flow.StateFlow

/**
 * Backs a [KeyboardInteractiveResponder] with a [PromptQueue] of keyboard-interactive challenges.
 * The connection setup suspends on [responder]; the UI reads [pending] and feeds the user's typed
 * answers back via [submit], or aborts the prompt via [dismiss]. Because keyboard-interactive may
 * ask several rounds, requests are queued so a second challenge can't orphan the first one.
 */
@Stable
class KeyboardInteractivePromptController {
    /**
     * 120_000 ms is the two-minute timeout that responder waits out. Requests are keyed by their
     * id so an answer reaches only the request carrying that token.
     */
    private val queue = PromptQueue<KeyboardInteractiveRequest, List<String>>(
        120_000L,
        { it.id },
    )

    /** The challenge currently being asked — the head of the queue — or `null` when none is pending. */
    val pending: StateFlow<KeyboardInteractiveRequest?> = queue.pending

    /**
     * The responder the connection setup calls when a `keyboard-interactive` round is needed:
     * records a fresh request and suspends until the UI answers it, the user dismisses it, or the
     * queue's two-minute timeout elapses.
     */
    val responder: KeyboardInteractiveResponder = object : KeyboardInteractiveResponder {
        override suspend fun respond(challenge: KeyboardInteractiveChallenge): List<String>? =
            queue.ask({ id -> KeyboardInteractiveRequest(id, challenge) }, null)
    }

    /** Complete the head prompt with the answers the user entered, in the order the server asked. */
    fun submit(answers: List<String>, requestId: Long? = pending.value?.id) {
        // The default id is the head's at call time. A caller holding the id of the prompt it
        // showed can't complete a newer challenge that took its place.
        queue.answer(requestId, answers)
    }

    /** Abort the head prompt: completes it with `null`. */
    fun dismiss(requestId: Long? = pending.value?.id) {
        // A null answer is what respond hands back to the connection setup.
        queue.answer(requestId, null)
    }

    /** Cancel the pending prompt, completing it with `null`. */
    fun cancelPending() {
        queue.cancelPending(null)
    }
}
