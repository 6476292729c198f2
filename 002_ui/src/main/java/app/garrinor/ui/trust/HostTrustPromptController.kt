package app.garrinor.ui.trust

import androidx.compose.runtime.Stable
import app.garrinor.shared.trust.HostTrustPrompt
import app.garrinor.shared.trust.HostTrustRequest
import app.garrinor.ui.design.PromptQueue
import kotlinx.coroutines.flow.StateFlow

/**
 * Bridges [HostTrustPrompt.confirm] calls to the Compose layer. Holds a
 * [PromptQueue] and exposes [pending] for the UI to collect.
 *
 * Prompts are queued with a 90 s timeout.
 */
@Stable
class HostTrustPromptController : HostTrustPrompt {
    /**
     * Answers are matched to questions by id; 90_000 ms is the 90 s timeout.
     */
    private val queue = PromptQueue<HostTrustQuestion, Boolean>(
        timeoutMillis = 90_000L,
        identityOf = { it.id },
    )

    /** The prompt currently awaiting the user's answer; null when none is in flight. */
    val pending: StateFlow<HostTrustQuestion?> = queue.pending

    /**
     * The queue supplies the id, which the question keeps so accept and refuse can name it; false
     * is passed as the fallback answer.
     */
    override suspend fun confirm(request: HostTrustRequest): Boolean =
        queue.ask({ id -> HostTrustQuestion(id, request) }, false)

    /** Accepts the supplied prompt (the snapshot the dialog rendered). */
    fun accept(questionId: Long? = pending.value?.id) = queue.answer(questionId, true)

    /** Refuses the supplied prompt (the snapshot the dialog rendered). */
    fun refuse(questionId: Long? = pending.value?.id) = queue.answer(questionId, false)

    /**
     * Resolves the pending prompt as refused without an explicit user action,
     * unblocking any in-flight [confirm] coroutine.
     */
    fun cancelPending() = queue.cancelPending(false)
}
