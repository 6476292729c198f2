// Part of the stand-in sync server (see SyncStandInServer.kt): a small router on the JDK's
// HttpServer. Routes are matched by method and path pattern; all but the open ones need a valid
// access token, whose account and device the handler gets.
package app.garrinor.stubs.sync

import com.sun.net.httpserver.HttpExchange
import java.io.OutputStream
import java.net.URLDecoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal val standInJson = Json { ignoreUnknownKeys = true }

/** What a handler answers: a status and a JSON body, or a stream it writes itself. */
internal sealed interface Reply {
    data class Body(val status: Int, val json: String = "{}") : Reply

    class Stream(val write: (OutputStream) -> Unit) : Reply
}

/** A handler refused the request with [status]. */
internal class Refused(val status: Int, message: String) : RuntimeException(message)

/** The signed-in caller of a route: the account and the device its token was issued to. */
internal data class Caller(val accountId: String, val deviceId: String)

/** One request as a handler sees it. */
internal class Call(
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: String,
    private val caller: Caller?,
) {
    /** The signed-in caller; only open routes have none. */
    val who: Caller get() = checkNotNull(caller)

    /** The body decoded as [serializer]; an unreadable body is a 400. */
    fun <T> read(serializer: KSerializer<T>): T =
        try {
            standInJson.decodeFromString(serializer, body)
        } catch (e: IllegalArgumentException) {
            throw Refused(400, "unreadable body")
        }
}

internal fun <T> ok(serializer: KSerializer<T>, value: T, status: Int = 200): Reply =
    Reply.Body(status, standInJson.encodeToString(serializer, value))

internal fun noContent(): Reply = Reply.Body(204, "")

private class Route(
    val method: String,
    val pattern: Regex,
    val names: List<String>,
    val open: Boolean,
    val handler: (Call) -> Reply,
)

/**
 * Routes `METHOD /path/{param}` to handlers. [authenticate] turns a bearer token into its
 * caller, or null when the token is unknown or revoked.
 */
internal class StandInRouter(private val authenticate: (String) -> Caller?) {
    private val routes = mutableListOf<Route>()

    /** Adds a route; [path] may hold `{name}` segments, handed to the handler in [Call.params]. */
    fun route(method: String, path: String, open: Boolean = false, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex("^" + path.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes += Route(method, pattern, names, open, handler)
    }

    fun handle(exchange: HttpExchange) {
        exchange.use { ex ->
            val reply = try {
                dispatch(ex)
            } catch (e: Refused) {
                Reply.Body(e.status, """{"error":${standInJson.encodeToString(kotlinx.serialization.serializer<String>(), e.message ?: "")}}""")
            } catch (e: Exception) {
                Reply.Body(500, """{"error":"internal"}""")
            }
            when (reply) {
                is Reply.Body -> {
                    val bytes = reply.json.encodeToByteArray()
                    if (bytes.isNotEmpty()) ex.responseHeaders.add("Content-Type", "application/json")
                    ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
                }
                is Reply.Stream -> {
                    ex.responseHeaders.add("Content-Type", "text/event-stream")
                    ex.sendResponseHeaders(200, 0)
                    runCatching { reply.write(ex.responseBody) }
                }
            }
        }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val candidates = routes.filter { it.pattern.matches(path) }
        if (candidates.isEmpty()) throw Refused(404, "no such path")
        val route = candidates.firstOrNull { it.method == ex.requestMethod } ?: throw Refused(405, "method not allowed")
        val caller = if (route.open) null else {
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            token?.let(authenticate) ?: throw Refused(401, "sign in first")
        }
        val values = route.pattern.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val body = ex.requestBody.readBytes().decodeToString()
        return route.handler(Call(route.names.zip(values).toMap(), query, body, caller))
    }
}
