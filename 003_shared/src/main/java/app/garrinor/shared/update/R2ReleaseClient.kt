/*
 * Fetches the release manifest from an address chosen at run time. feedAddress picks the address,
 * and fetchOnce makes one GET on the IO dispatcher through a shared HttpClient. A non-200 status
 * or a body that won't decode becomes an IOException.
 */
package app.garrinor.shared.update

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Reads the release manifest ([Release] as JSON) from the release bucket. The build names no
 * bucket: the manifest's address is the `garrinor.updateFeed` system property, else the
 * `GARRINOR_UPDATE_FEED` environment variable. Without one there is nothing to check.
 */
object R2ReleaseClient {
    /**
     * One client serves every fetch: it allows 10 s to connect and follows redirects, except from
     * HTTPS to HTTP.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    /** The manifest's address, or null when none is set. */
    fun feedAddress(): String? =
        (System.getProperty("garrinor.updateFeed") ?: System.getenv("GARRINOR_UPDATE_FEED"))?.takeIf { it.isNotBlank() }

    /**
     * One GET of the manifest. Null when no address is set; an [IOException] when the feed can't be
     * reached or answers with anything but the manifest.
     */
    suspend fun fetchOnce(): Release? {
        // feedAddress checks the property before the variable and treats a blank value as unset.
        val address = feedAddress() ?: return null
        // client.send blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val request = HttpRequest.newBuilder(URI(address)).timeout(Duration.ofSeconds(15)).GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) throw IOException("release feed answered ${response.statusCode()}")
            // Decode failures become an IOException that keeps the cause, so callers only need to
            // catch one type.
            runCatching { json.decodeFromString<Release>(response.body()) }
                .getOrElse { throw IOException("release feed sent no manifest", it) }
        }
    }
}
