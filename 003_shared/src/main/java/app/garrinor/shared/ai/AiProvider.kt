package app.garrinor.shared.ai

import kotlinx.coroutines.flow.Flow

/** Who wrote a chat message. */
enum class AiRole { SYSTEM, USER, ASSISTANT }

/** One message of a chat. */
data class AiMessage(val role: AiRole, val content: String)

/** One chat turn to send: the [messages] so far, oldest first; a null [temperature] leaves the model's own. */
data class AiChatRequest(
    val model: String,
    val messages: List<AiMessage>,
    val temperature: Double? = null,
)

/** A piece of a streamed reply: the text that came next. */
data class AiChatDelta(val text: String)

/** Where the assistant's requests go. */
enum class AiProviderKind(val remote: Boolean) {
    /** An OpenAI-compatible endpoint the user sets, with the user's own key. */
    BYOK(remote = true),

    /** The on-device engine: nothing leaves the machine. */
    DEVICE(remote = false),
}

/**
 * The resolved target of a request: the provider [kind], the [baseUrl] and [apiKey] of a remote one
 * and the model the request names ([requestModel]; for [AiProviderKind.DEVICE] the local model).
 */
data class AiEndpoint(
    val kind: AiProviderKind,
    val baseUrl: String,
    val apiKey: String,
    val requestModel: String,
)

/** A typed provider failure. */
class AiException(val kind: Kind, message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    enum class Kind {
        /** The key was refused (401/403). */
        UNAUTHORIZED,

        /** Too many requests (429). */
        RATE_LIMITED,

        /** The endpoint could not be reached, or failed on its side (5xx). */
        NETWORK,

        /** The endpoint refused the request itself (another 4xx: unknown model, bad body). */
        INVALID_REQUEST,

        /** The reply was not the stream or JSON the API speaks. */
        PROTOCOL,

        /** The on-device engine failed or is missing. */
        ENGINE_CRASHED,
    }
}

/** One AI backend. A provider serves the requests of one endpoint; [close] ends it. */
interface AiProvider : AutoCloseable {
    /** One chat turn, streamed: each element is the text that came next. Fails with [AiException]. */
    fun chat(request: AiChatRequest): Flow<AiChatDelta>

    /** The models the endpoint offers, by id. Fails with [AiException]. */
    suspend fun listModels(): List<String>

    override fun close() {}
}
