// Stand-in for an OpenAI-compatible AI service (the bring-your-own-key provider's far end), which
// can't be had here: a loopback HTTP server speaking the same API (GET /v1/models, POST
// /v1/chat/completions, streamed as server-sent events when asked), checking the Bearer key it was
// started with. Each reply is worked out from the request by StandInReplies.
package app.garrinor.stubs.ai

import app.garrinor.shared.ai.AiMessage
import app.garrinor.shared.ai.AiRole
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The server on 127.0.0.1:[port] (0 picks a free one), accepting only [apiKey], serving [models]. */
class StandInAiEndpoint(
    port: Int = 0,
    private val apiKey: String,
    val models: List<String> = listOf("standin-chat", "standin-code"),
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool()

    /** The base URL to set in the assistant's settings. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    fun start(): StandInAiEndpoint {
        server.executor = pool
        server.createContext("/v1/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return error(ex, 401, "invalid_api_key", "Incorrect API key provided.")
        }
        when {
            // Each model entry here has no "created" timestamp, which the OpenAI API includes for
            // every model in the list.
            ex.requestURI.path == "/v1/models" && ex.requestMethod == "GET" -> json(ex, 200, buildJsonObject {
                put("object", "list")
                putJsonArray("data") { models.forEach { m -> addJsonObject { put("id", m); put("object", "model"); put("owned_by", "standin") } } }
            })
            ex.requestURI.path == "/v1/chat/completions" && ex.requestMethod == "POST" -> chat(ex)
            else -> error(ex, 404, "not_found", "No route ${ex.requestMethod} ${ex.requestURI.path}.")
        }
    }

    private fun chat(ex: HttpExchange) {
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
            ?: return error(ex, 400, "invalid_json", "The body is not a JSON object.")
        val model = body["model"]?.jsonPrimitive?.contentOrNull
        if (model !in models) return error(ex, 404, "model_not_found", "The model '$model' does not exist.")
        val messages = runCatching {
            body.getValue("messages").jsonArray.map {
                val m = it.jsonObject
                AiMessage(AiRole.valueOf(m.getValue("role").jsonPrimitive.content.uppercase()), m.getValue("content").jsonPrimitive.content)
            }
        }.getOrNull()
        if (messages.isNullOrEmpty()) return error(ex, 400, "invalid_messages", "'messages' must be a non-empty list of role/content objects.")
        // Only the messages are read. Settings such as temperature or max_tokens have no effect on
        // the reply, whereas the OpenAI API samples with them and cuts the reply at the token
        // limit.
        val reply = StandInReplies.reply(messages)
        val id = "chatcmpl-" + UUID.randomUUID()
        if (body["stream"]?.jsonPrimitive?.booleanOrNull != true) {
            // This completion has no "created" time and no "usage" token counts, both of which the
            // OpenAI API returns.
            return json(ex, 200, buildJsonObject {
                put("id", id)
                put("object", "chat.completion")
                put("model", model)
                putJsonArray("choices") {
                    addJsonObject {
                        put("index", 0)
                        putJsonObject("message") { put("role", "assistant"); put("content", reply) }
                        put("finish_reason", "stop")
                    }
                }
            })
        }
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.responseHeaders.add("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(data: String) {
            out.write("data: $data\n\n".encodeToByteArray())
            out.flush()
        }
        fun chunk(delta: JsonObject, finish: String?) = buildJsonObject {
            put("id", id)
            put("object", "chat.completion.chunk")
            put("model", model)
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0)
                    put("delta", delta)
                    put("finish_reason", finish)
                }
            }
        }.toString()
        event(chunk(buildJsonObject { put("role", "assistant") }, null))
        StandInReplies.chunks(reply).forEach { event(chunk(buildJsonObject { put("content", it) }, null)) }
        event(chunk(JsonObject(emptyMap()), "stop"))
        event("[DONE]")
    }

    private fun json(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(ex: HttpExchange, status: Int, code: String, message: String) = json(ex, status, buildJsonObject {
        putJsonObject("error") {
            put("message", message)
            put("type", "invalid_request_error")
            put("code", code)
        }
    })
}

/** Starts the stand-in endpoint: arguments `[port] [api key]` (8089 and `standin-key` when left out). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8089
    val key = args.getOrNull(1) ?: "standin-key"
    val endpoint = StandInAiEndpoint(port, key).start()
    println("Stand-in AI endpoint: base URL ${endpoint.baseUrl}, API key $key, models ${endpoint.models.joinToString()}")
    Thread.currentThread().join()
}
