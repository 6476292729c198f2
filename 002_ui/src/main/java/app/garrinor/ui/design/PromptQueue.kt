/*
 * Shows prompts to the user one at a time. Callers suspend in ask, the UI watches pending and
 * shows the question at its head, and replies come back through answer or cancelPending. The
 * queue, the id counter and the published head change only under lock, and publish is called only
 * while the lock is held, so pending always matches the front of the queue.
 */
package app.garrinor.ui.design

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Questions put to the user one at a time, first asked first shown. [ask] gives each question an id
 * from a counter and suspends until it is answered or [timeoutMillis] pass; [pending] is the
 * question on screen. [identityOf] reads the id back from a question, so an answer reaches only
 * the question it names.
 */
class PromptQueue<Q : Any, A : Any>(
    private val timeoutMillis: Long,
    private val identityOf: (Q) -> Long,
) {
    private class Entry<Q, A>(val question: Q, val answer: CompletableDeferred<A?> = CompletableDeferred())

    private val lock = Any()
    private val queue = ArrayDeque<Entry<Q, A>>()
    private var lastId = 0L
    private val head = MutableStateFlow<Q?>(null)

    /** The question to show now, or null when none waits. */
    val pending: StateFlow<Q?> = head.asStateFlow()

    /**
     * Queues the question [make] builds for a fresh id and waits for its answer; [fallback] when it
     * is answered with null, cancelled or timed out.
     */
    suspend fun <T : A?> ask(make: (Long) -> Q, fallback: T): T {
        // Ids start at 1 and rise with each question, so identityOf lets answer find exactly this
        // entry.
        val entry = synchronized(lock) {
            Entry<Q, A>(make(++lastId)).also {
                queue.addLast(it)
                publish()
            }
        }
        // A timeout and a null answer both give the fallback. The finally removes the entry on
        // every exit, including cancellation of the caller, and publishes the next question.
        try {
            @Suppress("UNCHECKED_CAST")
            return (withTimeoutOrNull(timeoutMillis) { entry.answer.await() } ?: fallback) as T
        } finally {
            synchronized(lock) {
                queue.remove(entry)
                publish()
            }
        }
    }

    /** Answers the waiting question whose id is [id] with [value]; nothing when none has it. */
    fun answer(id: Long?, value: A?) {
        val entry = synchronized(lock) { queue.firstOrNull { identityOf(it.question) == id } }
        // Completes outside the lock. An entry that has already been answered ignores a second
        // completion.
        entry?.answer?.complete(value)
    }

    /** Answers every waiting question with [value] (null for their fallbacks). */
    fun cancelPending(value: A?) {
        synchronized(lock) { queue.toList() }.forEach { it.answer.complete(value) }
    }

    private fun publish() {
        head.value = queue.firstOrNull()?.question
    }
}
