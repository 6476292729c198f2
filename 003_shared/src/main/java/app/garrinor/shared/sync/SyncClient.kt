/*
 * Talks to the sync server over HTTP with JSON bodies: account registration and SRP-6a sign-in,
 * device and pairing management, record push and pull, a server-sent event stream of change
 * signals, and web-access settings. Every authenticated call goes through request, which on a 401
 * renews the session's access token once from its refresh token and retries. Sessions are mutable:
 * renew writes the new access token into the SyncSession passed in, so later calls with it use the
 * new token. Answers are decoded with syncJson, and a body that does not decode becomes a
 * SyncProtocolException.
 */
package app.garrinor.shared.sync

import app.garrinor.sync.wire.ChallengeRequest
import app.garrinor.sync.wire.ChallengeResponse
import app.garrinor.sync.wire.DevicesResponse
import app.garrinor.sync.wire.KeysResponse
import app.garrinor.sync.wire.PairingClaimRequest
import app.garrinor.sync.wire.PairingClaimResponse
import app.garrinor.sync.wire.PairingStartRequest
import app.garrinor.sync.wire.PairingStartResponse
import app.garrinor.sync.wire.PullResponse
import app.garrinor.sync.wire.PushRequest
import app.garrinor.sync.wire.PushResponse
import app.garrinor.sync.wire.RecordDto
import app.garrinor.sync.wire.RefreshRequest
import app.garrinor.sync.wire.RegisterRequest
import app.garrinor.sync.wire.SignalDto
import app.garrinor.sync.wire.TokenResponse
import app.garrinor.sync.wire.VerifyRequest
import app.garrinor.sync.wire.VerifyResponse
import app.garrinor.sync.wire.WebAccessResponse
import app.garrinor.sync.wire.WebPasswordRequest
import com.nimbusds.srp6.BigIntegerUtils
import com.nimbusds.srp6.SRP6ClientSession
import com.nimbusds.srp6.SRP6CryptoParams
import com.nimbusds.srp6.SRP6Exception
import com.nimbusds.srp6.SRP6VerifierGenerator
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.KSerializer

/** The server turned a request down with HTTP [status]; [message] is its (untrusted) answer. */
class SyncHttpException(val status: Int, message: String) : RuntimeException(message)

/** The server answered outside the protocol: a wrong proof, an unreadable body. */
class SyncProtocolException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/** The SRP-6a group and hash both sides use: the 2048-bit group of RFC 5054 with SHA-256. */
val SRP_PARAMS: SRP6CryptoParams = SRP6CryptoParams.getInstance(2048, "SHA-256")

/**
 * The sync server's HTTP API (JSON under `/v1` of [serverUrl]). Sign-in is SRP-6a, so the account
 * password never leaves the device; records travel sealed by the caller. A request the server
 * refuses throws [SyncHttpException], an unreachable server an [java.io.IOException]. An expired
 * access token is renewed once from the session's refresh token.
 */
open class SyncClient(
    val serverUrl: String,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) : WebAccessClient {
    private val base = serverUrl.trimEnd('/') + "/v1"

    /** Whether the server answers at all. */
    suspend fun health(): Boolean = runCatching { exchange("GET", "/health", null, null).statusCode() == 200 }
        .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
        .getOrDefault(false)

    /** Opens [accountId] with an SRP verifier made from [password] and the sealed data key. */
    suspend fun register(accountId: String, password: CharArray, wrappedDataKey: String) {
        // A fresh random salt for each registration; salt and verifier go to the server as hex,
        // the password itself does not.
        val gen = SRP6VerifierGenerator(SRP_PARAMS)
        val salt = BigIntegerUtils.bigIntegerFromBytes(gen.generateRandomSalt())
        val verifier = gen.generateVerifier(salt, accountId, String(password))
        post("/accounts", RegisterRequest.serializer(), RegisterRequest(accountId, salt.hex(), verifier.hex(), wrappedDataKey))
    }

    /**
     * Signs this device in: the SRP-6a exchange proves [password] without sending it, and the
     * server's own proof is checked before its tokens are taken.
     */
    suspend fun signIn(
        accountId: String,
        password: CharArray,
        deviceId: String,
        deviceName: String,
        platform: String?,
    ): SyncSession {
        // Step one: the server answers with the account's salt and its public value B.
        val challenge = decode(ChallengeResponse.serializer(),
            post("/auth/challenge", ChallengeRequest.serializer(), ChallengeRequest(accountId)))
        val srp = SRP6ClientSession()
        srp.step1(accountId, String(password))
        val credentials = try {
            // A B the SRP library rejects is treated as a protocol error, not a wrong password.
            srp.step2(SRP_PARAMS, BigIntegerUtils.fromHex(challenge.salt), BigIntegerUtils.fromHex(challenge.b))
        } catch (e: SRP6Exception) {
            throw SyncProtocolException("unusable challenge", e)
        }
        // Sends A and the proof M1 with the device details; a wrong password shows up as the
        // server's refusal here.
        val verify = decode(VerifyResponse.serializer(), post("/auth/verify", VerifyRequest.serializer(),
            VerifyRequest(accountId, credentials.A.hex(), credentials.M1.hex(), deviceId, deviceName, platform)))
        try {
            // Checking M2 before using the tokens means a server that does not hold the verifier
            // cannot hand out a session.
            srp.step3(BigIntegerUtils.fromHex(verify.m2))
        } catch (e: SRP6Exception) {
            throw SyncProtocolException("the server did not prove it knows the account", e)
        }
        return SyncSession(serverUrl, accountId, deviceId, verify.accessToken, verify.refreshToken)
    }

    /** A session for a device signed in before, from its saved [refreshToken]. */
    suspend fun resume(accountId: String, deviceId: String, refreshToken: String): SyncSession =
        SyncSession(serverUrl, accountId, deviceId, "", refreshToken).also { renew(it) }

    /** The account's data key, sealed under the account password. */
    suspend fun wrappedDataKey(s: SyncSession): String =
        decode(KeysResponse.serializer(), request("GET", "/account/keys", null, s)).wrappedDataKey

    /**
     * current is set by comparing each listed id with this session's device id.
     */
    suspend fun devices(s: SyncSession): List<RemoteDevice> =
        decode(DevicesResponse.serializer(), request("GET", "/devices", null, s)).devices.map {
            RemoteDevice(it.deviceId, it.deviceName, it.platform, it.deviceId == s.deviceId, it.revoked, it.lastSeenAt)
        }

    suspend fun revokeDevice(s: SyncSession, deviceId: String) {
        // The id is URL-encoded so it stays one path segment.
        request("DELETE", "/devices/" + URLEncoder.encode(deviceId, Charsets.UTF_8), null, s)
    }

    /** Offers [encryptedDataKey] to the next device that claims the returned code. */
    suspend fun startPairing(s: SyncSession, encryptedDataKey: String, ttlSeconds: Long? = null): PairingStartResponse =
        decode(PairingStartResponse.serializer(),
            post("/pairing", PairingStartRequest.serializer(), PairingStartRequest(encryptedDataKey, ttlSeconds), s))

    /** Claims a pairing [code] for a new device: the account, its sealed data key and tokens. */
    suspend fun claimPairing(code: String, deviceId: String, deviceName: String, platform: String?): PairingClaimResponse =
        decode(PairingClaimResponse.serializer(), post("/pairing/claim", PairingClaimRequest.serializer(),
            PairingClaimRequest(code, deviceId, deviceName, platform)))

    /** Sends sealed records; the server keeps the newest of each. Returns the account's cursor. */
    suspend fun push(s: SyncSession, records: List<RecordDto>): Long =
        decode(PushResponse.serializer(), post("/records", PushRequest.serializer(), PushRequest(records), s)).cursor

    /** The records changed after [since]. */
    suspend fun pull(s: SyncSession, since: Long): PullResponse =
        decode(PullResponse.serializer(), request("GET", "/records?since=$since", null, s))

    /**
     * The server's change signals, as a stream that stays open until the server or the collector
     * ends it.
     */
    fun watch(s: SyncSession): Flow<SyncSignal> =
        events("/watch", s).mapNotNull { signalOf(decode(SignalDto.serializer(), it)) }

    /** The `data:` lines of the event stream at [path], until the server or the collector ends it. */
    internal fun events(path: String, s: SyncSession): Flow<String> = flow {
        // The stream gets the same single renew-and-retry on 401 as ordinary calls; the first
        // response's body is closed so its connection is released.
        var res = openStream(path, s)
        if (res.statusCode() == 401) {
            res.body().close()
            renew(s)
            res = openStream(path, s)
        }
        // The body is closed however the flow ends, including when the collector stops early or
        // the status is refused.
        res.body().use { input ->
            if (res.statusCode() != 200) throw SyncHttpException(res.statusCode(), "stream refused")
            val reader = input.bufferedReader()
            while (true) {
                // The read blocks; cancelling the collector interrupts it.
                val line = runInterruptible(Dispatchers.IO) { reader.readLine() } ?: break
                // Only data lines count: "data: {…}" yields "{…}" trimmed, while comments, event
                // names and blank lines are skipped.
                if (line.startsWith("data:")) emit(line.removePrefix("data:").trim())
            }
        }
    }

    override suspend fun webAccessEnabled(s: SyncSession): Boolean =
        decode(WebAccessResponse.serializer(), request("GET", "/web-access", null, s)).enabled

    override suspend fun setWebPassword(s: SyncSession, password: CharArray) {
        // The password is sent in the JSON body of a PUT; a null password in the same request
        // turns web access off.
        request("PUT", "/web-access", syncJson.encodeToString(WebPasswordRequest.serializer(), WebPasswordRequest(String(password))), s)
    }

    override suspend fun clearWebPassword(s: SyncSession) {
        request("PUT", "/web-access", syncJson.encodeToString(WebPasswordRequest.serializer(), WebPasswordRequest(null)), s)
    }

    /** Lets go of the connection pool (only on Java versions whose HTTP client can be closed). */
    suspend fun close() {
        (http as? AutoCloseable)?.close()
    }

    /**
     * One call of the API: [body] is JSON or null; with a session it goes with its access token,
     * renewed once when the server refuses it. Returns the answer's body; throws on any other
     * status than 2xx.
     */
    internal suspend fun request(method: String, path: String, body: String?, session: SyncSession?): String {
        // The first try uses whatever token the session holds, which is empty for a resumed
        // session only if renew has not run.
        var res = exchange(method, path, body, session?.accessToken)
        // Calls without a session are never retried.
        if (res.statusCode() == 401 && session != null) {
            renew(session)
            res = exchange(method, path, body, session.accessToken)
        }
        // Any status outside 200 to 299 throws, carrying at most the first 200 characters of the
        // server's answer.
        if (res.statusCode() !in 200..299) throw SyncHttpException(res.statusCode(), res.body().take(200))
        return res.body()
    }

    private suspend fun <T> post(path: String, serializer: KSerializer<T>, body: T, session: SyncSession? = null): String =
        request("POST", path, syncJson.encodeToString(serializer, body), session)

    /**
     * Renew is not retried: a refused refresh token throws, and the session keeps its old access
     * token.
     */
    private suspend fun renew(s: SyncSession) {
        val res = exchange("POST", "/auth/refresh",
            syncJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(s.refreshToken)), null)
        if (res.statusCode() != 200) throw SyncHttpException(res.statusCode(), res.body().take(200))
        // Only the access token changes; the refresh token stays as it was.
        s.accessToken = decode(TokenResponse.serializer(), res.body()).accessToken
    }

    /**
     * Content-Type is set only when there is a body, Authorization only when there is a token.
     */
    private fun builder(method: String, path: String, body: String?, token: String?): HttpRequest.Builder {
        val b = HttpRequest.newBuilder(URI.create(base + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        if (body != null) b.header("Content-Type", "application/json")
        if (token != null) b.header("Authorization", "Bearer $token")
        return b
    }

    /**
     * Each call is capped at 30 seconds, while openStream sets no request timeout because an event
     * stream stays open indefinitely.
     */
    private suspend fun exchange(method: String, path: String, body: String?, token: String?): HttpResponse<String> =
        http.sendAsync(builder(method, path, body, token).timeout(Duration.ofSeconds(30)).build(),
            HttpResponse.BodyHandlers.ofString()).await()

    private suspend fun openStream(path: String, s: SyncSession): HttpResponse<InputStream> =
        http.sendAsync(builder("GET", path, null, s.accessToken).header("Accept", "text/event-stream").build(),
            HttpResponse.BodyHandlers.ofInputStream()).await()

    /**
     * kotlinx serialization's decoding errors are IllegalArgumentExceptions, so a malformed or
     * mismatched body becomes a SyncProtocolException.
     */
    private fun <T> decode(serializer: KSerializer<T>, text: String): T = try {
        syncJson.decodeFromString(serializer, text)
    } catch (e: IllegalArgumentException) {
        throw SyncProtocolException("unreadable answer", e)
    }

    /**
     * A signal of an unknown type, or one missing the cursor or team id it needs, gives null and
     * is dropped by watch's mapNotNull.
     */
    private fun signalOf(dto: SignalDto): SyncSignal? = when (dto.type) {
        "account" -> dto.cursor?.let { SyncSignal.Account(it) }
        "team" -> dto.teamId?.let { SyncSignal.Team(it) }
        "shares" -> dto.teamId?.let { SyncSignal.Shares(it) }
        "membership" -> SyncSignal.Membership
        else -> null
    }
}

/**
 * Hex text in the format BigIntegerUtils.fromHex reads back, used for the salt, verifier, A and
 * M1.
 */
private fun java.math.BigInteger.hex(): String = BigIntegerUtils.toHex(this)
