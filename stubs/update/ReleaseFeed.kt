// Stand-in for the release bucket (an R2 object store) the update check reads its manifest from,
// which can't be had here. It serves, on 127.0.0.1, the manifest of the one release its arguments
// name, at `/latest.json`; point the app at it with `-Dgarrinor.updateFeed=<its address>`.
package app.garrinor.stubs.update

import app.garrinor.shared.update.Release
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json

/** Serves the manifest of [version] (released at [releaseUrl]) on [port] of 127.0.0.1; 0 picks a free port. */
class ReleaseFeed(port: Int, version: String, releaseUrl: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val manifest = Json.encodeToString(Release(version, releaseUrl)).encodeToByteArray()

    /** How many times the manifest was asked for. */
    val requests = AtomicInteger()

    /** Where the manifest is served. */
    val address: String get() = "http://127.0.0.1:${server.address.port}/latest.json"

    init {
        server.createContext("/latest.json") { exchange ->
            exchange.use {
                requests.incrementAndGet()
                it.responseHeaders.add("Content-Type", "application/json")
                // Every request gets status 200 and the same JSON body with no ETag or
                // Last-Modified header, which an R2 object store sends with each object.
                it.sendResponseHeaders(200, manifest.size.toLong())
                it.responseBody.write(manifest)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

/** `ReleaseFeed <port> <version> <release page URL>`: serves until stopped. */
fun main(args: Array<String>) {
    require(args.size == 3) { "usage: ReleaseFeed <port> <version> <release page URL>" }
    val feed = ReleaseFeed(args[0].toInt(), args[1], args[2])
    println("Release feed for ${args[1]} at ${feed.address}")
    Thread.currentThread().join()
}
