/*
 * Tests PromptQueue, which shows one question at a time through `pending` and hands each asker the
 * answer matched by id, or its fallback on timeout or cancel.
 */
package app.garrinor.ui.design

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PromptQueueTest {
    private data class Question(val id: Long, val text: String)

    @Test
    fun questionsAreShownAndAnsweredInTheOrderAsked() = runBlocking {
        /**
         * The factory lambda receives the id to put in the question, and the key selector reads it
         * back so `answer` can match by id. The long timeout means only `answer` or
         * `cancelPending` end the asks here.
         */
        val queue = PromptQueue<Question, Boolean>(60_000L) { it.id }
        val first = async { queue.ask({ Question(it, "first") }, false) }
        val second = async { queue.ask({ Question(it, "second") }, false) }
        /**
         * `yield` lets both async blocks run up to their suspension, so the first question is
         * queued and shown before `pending` is read.
         */
        yield()
        val shown = queue.pending.value!!
        assertEquals("first", shown.text)
        // An answer naming another id doesn't reach the question on screen.
        queue.answer(shown.id + 100, true)
        assertEquals(shown, queue.pending.value)

        queue.answer(shown.id, true)
        assertTrue(first.await())
        assertEquals("second", queue.pending.value?.text)
        /**
         * Cancelling with null completes the second ask with its fallback of false and leaves
         * nothing pending.
         */
        queue.cancelPending(null)
        assertFalse(second.await())
        assertNull(queue.pending.value)
    }

    @Test
    fun anUnansweredQuestionTimesOutToItsFallback() = runBlocking {
        val queue = PromptQueue<Question, List<String>>(50L) { it.id }
        // With a 50 timeout and no answer, `ask` returns its null fallback and clears `pending`.
        assertNull(queue.ask({ Question(it, "password") }, null))
        assertNull(queue.pending.value)
    }
}
