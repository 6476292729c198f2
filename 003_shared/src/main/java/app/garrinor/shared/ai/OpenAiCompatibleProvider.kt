/*
 * Talks to an OpenAI-compatible HTTP endpoint, and every failure it recognises becomes an
 * AiException with a Kind. Each call goes through request(), which builds the URI and auth header,
 * then send(), which waits for the headers. Then checkStatus runs, before any body is read,
 * because on an error status it consumes the body for the message. chat reads server-sent event
 * lines and emits each non-empty delta. listModels parses the whole body as JSON. Both read on the
 * IO dispatcher inside networkFailures, and parse and protocol map bad JSON to PROTOCOL.
 */
package app.garrinor.shared.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.IOException
import java.io.UncheckedIOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.stream.Stream

/**
 * Built on first use and reused by every provider that gets no client of its own. Only connecting
 * is time-limited; no request timeout is set, so a long streamed reply is not cut off.
 */
private val sharedClient: HttpClient by lazy {
    HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()
}

/**
 * A provider speaking the OpenAI-compatible HTTP API at [AiEndpoint.baseUrl] (which ends before
 * `/chat/completions`, e.g. `https://host/v1`): chat completions streamed as server-sent events,
 * and the model list. The key goes as a Bearer token.
 */
class OpenAiCompatibleProvider(
    private val endpoint: AiEndpoint,
    private val client: HttpClient = sharedClient,
) : AiProvider {
    /**
     * channelFlow lets the blocking reader on the IO thread send into the flow. Nothing is sent
     * until the flow is collected.
     */
    override fun chat(request: AiChatRequest): Flow<AiChatDelta> = channelFlow {
        val body = buildJsonObject {
            put("model", request.model)
            put("stream", true)
            // With no temperature, the key is left out so the endpoint applies its own default.
            request.temperature?.let { put("temperature", it) }
            putJsonArray("messages") {
                request.messages.forEach { m ->
                    addJsonObject {
                        // Lowercasing maps SYSTEM to "system", USER to "user" and ASSISTANT to
                        // "assistant".
                        put("role", m.role.name.lowercase())
                        put("content", m.content)
                    }
                }
            }
        }
        // This can throw INVALID_REQUEST for a bad base URL before any network traffic.
        val http = request("chat/completions")
            .header("Content-Type", "application/json")
            .header("Accept", "text/event-stream")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()
        val response = send(http)
        // `use` closes the line stream, and with it the response, whether reading ends at
        // `[DONE]`, at the end of the stream or with an exception.
        response.body().use { lines ->
            // Interruptible, so a cancelled turn stops waiting for the next line at once.
            runInterruptible(Dispatchers.IO) {
                networkFailures {
                    checkStatus(response.statusCode(), lines)
                    for (line in lines.iterator()) {
                        // Blank separators, comments and event names carry no text.
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        // A stream that closes without `[DONE]` also ends the flow normally.
                        if (data == "[DONE]") break
                        val text = deltaText(data)
                        // trySendBlocking blocks the reader while the collector is behind. A delta
                        // without content yields null and is skipped.
                        if (!text.isNullOrEmpty()) trySendBlocking(AiChatDelta(text))
                    }
                }
            }
        }
    }

    override suspend fun listModels(): List<String> {
        val response = send(request("models").header("Accept", "application/json").GET().build())
        return response.body().use { lines ->
            runInterruptible(Dispatchers.IO) {
                networkFailures {
                    checkStatus(response.statusCode(), lines)
                    // The whole body is joined and parsed at once.
                    val json = parse(lines.toList().joinToString("\n"))
                    // For example, `{"data":[{"id":"a"},{"id":"b"}]}` gives ["a","b"]. A missing
                    // key or a wrong shape becomes PROTOCOL.
                    protocol { json.jsonObject.getValue("data").jsonArray.map { it.jsonObject.getValue("id").jsonPrimitive.content } }
                }
            }
        }
    }

    private fun request(path: String): HttpRequest.Builder {
        val uri = try {
            URI.create(endpoint.baseUrl.trim().trimEnd('/') + "/" + path)
        } catch (e: IllegalArgumentException) {
            throw AiException(AiException.Kind.INVALID_REQUEST, "bad base URL", e)
        }
        // A base URL without a scheme, such as `host/v1`, yields a null scheme and is rejected
        // here.
        if (uri.scheme != "http" && uri.scheme != "https") {
            throw AiException(AiException.Kind.INVALID_REQUEST, "base URL must be http or https")
        }
        return HttpRequest.newBuilder(uri).apply {
            // A blank key sends no Authorization header.
            if (endpoint.apiKey.isNotBlank()) header("Authorization", "Bearer ${endpoint.apiKey.trim()}")
        }
    }

    private suspend fun send(request: HttpRequest): HttpResponse<Stream<String>> = try {
        // An IOException becomes NETWORK; other exceptions pass through unchanged.
        client.sendAsync(request, HttpResponse.BodyHandlers.ofLines()).await()
    } catch (e: IOException) {
        throw AiException(AiException.Kind.NETWORK, e.message, e)
    }

    /** Throws the failure of a refused request, with the message the endpoint gave. */
    private fun checkStatus(status: Int, lines: Stream<String>) {
        if (status in 200..299) return
        // For example, 404 gives INVALID_REQUEST, 503 gives NETWORK, and 1xx or 3xx also fall to
        // NETWORK.
        val kind = when (status) {
            401, 403 -> AiException.Kind.UNAUTHORIZED
            429 -> AiException.Kind.RATE_LIMITED
            in 400..499 -> AiException.Kind.INVALID_REQUEST
            else -> AiException.Kind.NETWORK
        }
        val text = lines.toList().joinToString("\n")
        // A body that is not JSON, or has no `error.message`, falls back to text like "HTTP 502".
        val message = runCatching { errorMessage(Json.parseToJsonElement(text)) }.getOrNull() ?: "HTTP $status"
        throw AiException(kind, message)
    }

    private fun errorMessage(json: JsonElement): String? =
        (json.jsonObject["error"] as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull

    /** The text of one stream event; an error event fails the turn. */
    private fun deltaText(data: String): String? {
        val json = parse(data)
        // An error object inside a 200 stream still fails the turn.
        errorMessage(json)?.let { throw AiException(AiException.Kind.PROTOCOL, it) }
        return protocol {
            // Only the first choice is read. Without choices or a delta, the result is null and
            // the line is skipped.
            val choice = json.jsonObject["choices"]?.jsonArray?.firstOrNull()?.jsonObject
            (choice?.get("delta") as? JsonObject)?.get("content")?.jsonPrimitive?.contentOrNull
        }
    }

    private fun parse(text: String): JsonElement = try {
        Json.parseToJsonElement(text)
    } catch (e: SerializationException) {
        throw AiException(AiException.Kind.PROTOCOL, "not JSON", e)
    }

    private inline fun <T> protocol(block: () -> T): T = try {
        block()
    } catch (e: IllegalArgumentException) {
        // Wrong JSON shapes (a missing key, an object where an array goes) land here.
        throw AiException(AiException.Kind.PROTOCOL, e.message, e)
    } catch (e: NoSuchElementException) {
        // This comes from getValue on a missing key.
        throw AiException(AiException.Kind.PROTOCOL, e.message, e)
    }

    private inline fun <T> networkFailures(block: () -> T): T = try {
        block()
    } catch (e: UncheckedIOException) {
        // Covers the line stream breaking mid-read, which surfaces as UncheckedIOException rather
        // than IOException.
        throw AiException(AiException.Kind.NETWORK, e.message, e)
    }
}
