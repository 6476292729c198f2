/*
 * Runs one terminal's assistant requests and keeps their outcome as Compose state. ask and explain
 * both go through start, which bumps the generation, clears the last outcome and checks AiRoute; a
 * blocked route becomes a notice and nothing is sent. Requests run on the shared controller's
 * runner. Every callback compares the generation it captured with the current one, so a reply to a
 * dismissed or superseded request changes nothing. Both entry points return early while busy, so
 * at most one request runs at a time.
 */
package app.garrinor.ui.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.ai.AiMessage
import app.garrinor.shared.ai.AiPolicy
import app.garrinor.shared.ai.AiRole
import app.garrinor.shared.ai.AiRoute
import app.garrinor.shared.ai.CommandRiskAssessment
import app.garrinor.shared.ai.assessCommandRisk
import kotlinx.coroutines.Job

/**
 * The assistant of one terminal, on a host under [policy]: [ask] turns a request into a proposed
 * command ([pending], with its [pendingRisk] and [pendingInfo]) that runs only when the caller
 * takes it with [confirm]; [explain] streams an [explanation] of a text. Anything else that comes
 * back (a question, a refusal, a failure, a block by the policy) is a [notice].
 */
class TerminalAiController internal constructor(
    val policy: AiPolicy,
    private val assistant: AiAssistantController,
) {
    var busy: Boolean by mutableStateOf(false)
        private set

    /** The proposed command, not yet run. */
    var pending: String? by mutableStateOf(null)
        private set

    var pendingRisk: CommandRiskAssessment? by mutableStateOf(null)
        private set

    /** What the proposed command does, in the model's words. */
    var pendingInfo: String? by mutableStateOf(null)
        private set

    /** The explanation so far ("" before the first text), else null. */
    var explanation: String? by mutableStateOf(null)
        private set

    var notice: AiNotice? by mutableStateOf(null)
        private set

    // Bumped by each request and dismiss, so a dropped request's late callbacks are ignored.
    private var generation = 0
    /**
     * Kept so dismiss can cancel the request on its way; each launch replaces it.
     */
    private var job: Job? = null

    /** Asks for a command that does [text]. */
    fun ask(text: String) {
        val request = text.trim()
        // A blank request, or a call while busy, returns before start, so the previous outcome
        // stays on screen.
        if (request.isEmpty() || busy) return
        // sendsOutput is false: the messages carry only the system prompt and the typed request,
        // no terminal text.
        val gen = start(sendsOutput = false) ?: return
        // Nothing streams for a command: onDelta does nothing and the whole reply is parsed once
        // it completes. Temperature 0.0 asks the model for its most likely answer instead of a
        // varied one.
        job = assistant.runner.launch(
            assistant.endpoint(),
            listOf(assistant.systemMessage(AiPrompts.COMMAND), AiMessage(AiRole.USER, request)),
            onDelta = {},
            onComplete = { reply -> if (gen == generation) propose(AiReplyParser.parse(reply)) },
            onError = { if (gen == generation) notice = AiNotice.Error(it) },
            onFinally = { if (gen == generation) busy = false },
            temperature = 0.0,
        )
    }

    /** Explains [scope]: the selection, the last command's output, or the whole output. */
    fun explain(scope: String) {
        if (scope.isBlank() || busy) return
        // sendsOutput is true because the scope is terminal text, so AiRoute.of is told that
        // output leaves the terminal.
        val gen = start(sendsOutput = true) ?: return
        // The empty string marks an explanation under way. Each delta then replaces the text
        // rather than appending to it.
        explanation = ""
        job = assistant.runner.launch(
            assistant.endpoint(),
            listOf(assistant.systemMessage(AiPrompts.EXPLAIN), AiMessage(AiRole.USER, AiPrompts.explainRequest(scope))),
            onDelta = { if (gen == generation) explanation = it },
            onComplete = { text ->
                if (gen == generation && text.isBlank()) {
                    // A reply that ends blank becomes NoAnswer instead of an empty explanation; a
                    // non-blank reply leaves the streamed text as it stands.
                    explanation = null
                    notice = AiNotice.NoAnswer
                }
            },
            onError = {
                if (gen == generation) {
                    explanation = null
                    notice = AiNotice.Error(it)
                }
            },
            onFinally = { if (gen == generation) busy = false },
        )
    }

    /** Takes the proposed command to run it, and clears the proposal. */
    fun confirm(): String? {
        // Returns null when nothing is proposed. Otherwise the proposal is cleared before the
        // command is handed back, so a second call returns null.
        val command = pending ?: return null
        clearProposal()
        return command
    }

    /** Drops the proposal, explanation or notice, and stops a request on its way. */
    fun dismiss() {
        // Bumping first turns every later callback of the cancelled job into a no-op, its
        // onFinally included, which is why busy is reset here directly.
        generation++
        job?.cancel()
        clearProposal()
        explanation = null
        notice = null
        busy = false
    }

    /** Clears the last outcome and checks the route; the new request's generation, or null when blocked. */
    private fun start(sendsOutput: Boolean): Int? {
        // Each request gets a fresh number. The last outcome is wiped even when the route then
        // blocks, so a block notice replaces an old proposal.
        generation++
        clearProposal()
        explanation = null
        notice = null
        val route = AiRoute.of(policy, assistant.settings.provider, assistant.ready, sendsOutput)
        // Returns null before busy is set, so the caller launches nothing and the controller stays
        // free for the next try.
        if (route is AiRoute.Blocked) {
            notice = AiNotice.Blocked(route.reason)
            return null
        }
        busy = true
        return generation
    }

    private fun propose(proposal: AiProposal) {
        when (proposal) {
            is AiProposal.Command -> {
                pending = proposal.command
                // The risk is assessed on the proposed text as it arrives, so the command, its
                // risk and its info are set together.
                pendingRisk = assessCommandRisk(proposal.command)
                pendingInfo = proposal.info
            }
            is AiProposal.Question -> notice = AiNotice.Ask(proposal.text)
            // Question, Rejected and Empty leave no pending command, only a notice.
            AiProposal.Rejected -> notice = AiNotice.Rejected
            AiProposal.Empty -> notice = AiNotice.NoAnswer
        }
    }

    private fun clearProposal() {
        pending = null
        pendingRisk = null
        pendingInfo = null
    }
}
