package app.garrinor.ui.ai

import app.garrinor.shared.ai.AiChatRequest
import app.garrinor.shared.ai.AiEndpoint
import app.garrinor.shared.ai.AiException
import app.garrinor.shared.ai.AiMessage
import app.garrinor.shared.ai.AiProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Runs one streamed chat turn on [scope]: sends the endpoint's `requestModel`, forwards
 * the accumulated text after each token, then calls either [onComplete] (the full
 * accumulated text) or [onError] (a typed [AiFailure]). Afterwards the provider is closed,
 * ignoring any failure while closing, and [onFinally] runs in every path. Cancellation
 * skips onError and onComplete but [onFinally] still runs.
 */
class AiStreamRunner(
    private val providerFactory: (AiEndpoint) -> AiProvider,
    private val scope: CoroutineScope,
) {
    fun launch(
        endpoint: AiEndpoint,
        messages: List<AiMessage>,
        onDelta: (accumulated: String) -> Unit,
        onComplete: (finalText: String) -> Unit,
        onError: (AiFailure) -> Unit,
        onFinally: () -> Unit,
        temperature: Double? = null,
    ): Job = scope.launch {
        // Stays null when the factory throws, so finally has nothing to close.
        var provider: AiProvider? = null
        val accumulator = StringBuilder()
        try {
            provider = providerFactory(endpoint)
            val request = AiChatRequest(model = endpoint.requestModel, messages = messages, temperature = temperature)
            provider.chat(request).collect { delta ->
                accumulator.append(delta.text)
                // Passes the whole text so far, not the token: deltas "He" then "llo" give "He"
                // then "Hello".
                onDelta(accumulator.toString())
            }
            onComplete(accumulator.toString())
        } catch (ce: CancellationException) {
            // Rethrown ahead of the generic Exception catch, so a cancelled job never reaches
            // onError as UNKNOWN; the finally block still runs.
            throw ce
        } catch (ae: AiException) {
            onError(ae.toFailure())
        } catch (_: Exception) {
            // Any other failure is reported as a generic unknown failure, without its cause.
            onError(AiFailure.UNKNOWN)
        } finally {
            // Close failures are swallowed so they cannot skip onFinally or replace the outcome
            // already reported.
            provider?.let { runCatching { it.close() } }
            onFinally()
        }
    }
}

/**
 * The when has no else branch, so a new Kind without a mapping here fails to compile.
 */
internal fun AiException.toFailure(): AiFailure = when (kind) {
    AiException.Kind.UNAUTHORIZED -> AiFailure.UNAUTHORIZED
    AiException.Kind.RATE_LIMITED -> AiFailure.RATE_LIMITED
    AiException.Kind.NETWORK -> AiFailure.NETWORK
    AiException.Kind.INVALID_REQUEST -> AiFailure.INVALID_REQUEST
    AiException.Kind.PROTOCOL -> AiFailure.PROTOCOL
    AiException.Kind.ENGINE_CRASHED -> AiFailure.ENGINE_CRASHED
}
