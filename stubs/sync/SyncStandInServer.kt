// Stand-in for the sync server the program talks to, which can't be had here. Own code: it serves
// the sync API the client calls (accounts with SRP-6a sign-in, tokens, devices, sealed records,
// pairing offers, web access, the watch stream; teams in StandInTeams.kt, live shares in StandInShares.kt) on 127.0.0.1 only,
// keeping its state in memory or in a JSON file. It never sees a password or an open record:
// devices send SRP proofs and ciphertext. Start it with `main` (see README); tests start it in-process on port 0.
package app.garrinor.stubs.sync

import app.garrinor.shared.sync.SRP_PARAMS
import app.garrinor.sync.wire.ChallengeRequest
import app.garrinor.sync.wire.ChallengeResponse
import app.garrinor.sync.wire.DeviceDto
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
import com.nimbusds.srp6.SRP6Exception
import com.nimbusds.srp6.SRP6ServerSession
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

private const val ACCESS_TTL_MS = 15 * 60_000L
private const val PAIRING_TTL_S = 600L
private const val PAIRING_TTL_MAX_S = 3600L
private const val WATCH_PING_S = 15L
private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

/**
 * The stand-in sync server on 127.0.0.1:[port] (0 picks a free one), its state in [dataFile] when
 * given. [now] is its clock. Further APIs add their routes to [router] beside [syncRoutes].
 */
class SyncStandInServer(
    port: Int = 0,
    dataFile: Path? = null,
    internal val now: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    internal val store = StandInStore(dataFile)
    private val random = SecureRandom()
    private val accessTokens = ConcurrentHashMap<String, Pair<Caller, Long>>()
    private val challenges = ConcurrentHashMap<String, SRP6ServerSession>()
    private val watchers = CopyOnWriteArrayList<Watcher>()
    internal val shares = ConcurrentHashMap<String, LiveShare>()
    @Volatile private var stopped = false

    internal val router = StandInRouter(::authenticate)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "sync-stand-in").apply { isDaemon = true } }
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The port it listens on. */
    val port: Int get() = server.address.port

    /** The address a client is given. */
    val url: String get() = "http://127.0.0.1:$port"

    init {
        syncRoutes()
        teamRoutes()
        shareRoutes()
        server.createContext("/") { router.handle(it) }
        server.executor = executor
    }

    fun start(): SyncStandInServer = apply { server.start() }

    override fun close() {
        stopped = true
        watchers.forEach { it.queue.offer(CLOSE) }
        server.stop(0)
        executor.shutdownNow()
    }

    /** Everything the server keeps, as JSON: what its file would hold. */
    fun snapshot(): String = store.snapshot()

    private class Watcher(val caller: Caller, val queue: LinkedBlockingQueue<String> = LinkedBlockingQueue())

    private fun syncRoutes() = with(router) {
        route("GET", "/v1/health", open = true) { Reply.Body(200) }

        route("POST", "/v1/accounts", open = true) { call ->
            val req = call.read(RegisterRequest.serializer())
            if (req.accountId.isBlank()) throw Refused(400, "account id is empty")
            store.locked(write = true) {
                if (req.accountId in accounts) throw Refused(409, "account exists")
                accounts[req.accountId] = StoredAccount(req.accountId, req.srpSalt, req.verifier, req.wrappedDataKey, now())
            }
            Reply.Body(201)
        }

        route("POST", "/v1/auth/challenge", open = true) { call ->
            val req = call.read(ChallengeRequest.serializer())
            val account = store.locked { accounts[req.accountId] } ?: throw Refused(404, "no such account")
            val srp = SRP6ServerSession(SRP_PARAMS)
            val b = srp.step1(account.accountId, BigIntegerUtils.fromHex(account.srpSalt), BigIntegerUtils.fromHex(account.verifier))
            challenges[account.accountId] = srp
            ok(ChallengeResponse.serializer(), ChallengeResponse(account.srpSalt, BigIntegerUtils.toHex(b)))
        }

        route("POST", "/v1/auth/verify", open = true) { call ->
            val req = call.read(VerifyRequest.serializer())
            val srp = challenges.remove(req.accountId) ?: throw Refused(401, "no challenge")
            val m2 = try {
                srp.step2(BigIntegerUtils.fromHex(req.a), BigIntegerUtils.fromHex(req.m1))
            } catch (e: SRP6Exception) {
                throw Refused(401, "wrong password")
            }
            val refresh = newToken()
            val reactivated = store.locked(write = true) {
                val account = accounts.getValue(req.accountId)
                val old = account.devices[req.deviceId]
                account.devices[req.deviceId] = StoredDevice(req.deviceId, req.deviceName, req.platform,
                    old?.createdAt ?: now(), now(), revoked = false, refreshHash = sha256(refresh))
                old?.revoked == true
            }
            val access = issueAccess(Caller(req.accountId, req.deviceId))
            ok(VerifyResponse.serializer(), VerifyResponse(BigIntegerUtils.toHex(m2), access, refresh, reactivated))
        }

        route("POST", "/v1/auth/refresh", open = true) { call ->
            val hash = sha256(call.read(RefreshRequest.serializer()).refreshToken)
            val caller = store.locked(write = true) {
                accounts.values.firstNotNullOfOrNull { a ->
                    a.devices.values.firstOrNull { !it.revoked && it.refreshHash == hash }
                        ?.also { it.lastSeenAt = now() }?.let { Caller(a.accountId, it.deviceId) }
                }
            } ?: throw Refused(401, "unknown refresh token")
            ok(TokenResponse.serializer(), TokenResponse(issueAccess(caller)))
        }

        route("GET", "/v1/account/keys") { call ->
            ok(KeysResponse.serializer(), KeysResponse(accountOf(call).wrappedDataKey))
        }

        route("GET", "/v1/devices") { call ->
            val devices = store.locked {
                account(call).devices.values.map {
                    DeviceDto(it.deviceId, it.deviceName, it.platform, it.createdAt, it.lastSeenAt, it.revoked)
                }
            }
            ok(DevicesResponse.serializer(), DevicesResponse(devices))
        }

        route("DELETE", "/v1/devices/{deviceId}") { call ->
            val id = call.params.getValue("deviceId")
            store.locked(write = true) {
                val device = account(call).devices[id] ?: throw Refused(404, "no such device")
                device.revoked = true
                device.refreshHash = null
            }
            accessTokens.values.removeIf { it.first == Caller(call.who.accountId, id) }
            watchers.filter { it.caller.accountId == call.who.accountId && it.caller.deviceId == id }
                .forEach { it.queue.offer(CLOSE) }
            noContent()
        }

        route("POST", "/v1/pairing") { call ->
            val req = call.read(PairingStartRequest.serializer())
            val ttl = (req.ttlSeconds ?: PAIRING_TTL_S).coerceIn(1, PAIRING_TTL_MAX_S)
            val offer = store.locked(write = true) {
                pairings.values.removeIf { it.expiresAt < now() }
                var code: String
                do code = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
                while (code in pairings)
                StoredPairing(code, call.who.accountId, req.encryptedDataKey, now() + ttl * 1000).also { pairings[code] = it }
            }
            ok(PairingStartResponse.serializer(), PairingStartResponse(offer.code, offer.expiresAt))
        }

        route("POST", "/v1/pairing/claim", open = true) { call ->
            val req = call.read(PairingClaimRequest.serializer())
            val refresh = newToken()
            val offer = store.locked(write = true) {
                val offer = pairings.remove(req.code.uppercase()) ?: throw Refused(404, "no such pairing code")
                if (offer.expiresAt < now()) throw Refused(410, "pairing code expired")
                val account = accounts[offer.accountId] ?: throw Refused(404, "no such account")
                account.devices[req.deviceId] = StoredDevice(req.deviceId, req.deviceName, req.platform, now(), now(),
                    refreshHash = sha256(refresh))
                offer
            }
            val access = issueAccess(Caller(offer.accountId, req.deviceId))
            ok(PairingClaimResponse.serializer(), PairingClaimResponse(offer.accountId, offer.encryptedDataKey, access, refresh))
        }

        route("POST", "/v1/records") { call ->
            val req = call.read(PushRequest.serializer())
            var changed = false
            val cursor = store.locked(write = true) {
                val account = account(call)
                for (r in req.records) {
                    val key = "${r.kind}/${r.id}"
                    val old = account.records[key]
                    // The newest version wins; an older one sent late is dropped.
                    if (old != null && old.updatedAt > r.updatedAt) continue
                    account.cursor++
                    account.records[key] = StoredRecord(r.id, r.kind, r.payload, r.updatedAt, r.deleted, account.cursor, call.who.deviceId)
                    changed = true
                }
                account.cursor
            }
            if (changed) signal(call.who, SignalDto("account", cursor = cursor))
            ok(PushResponse.serializer(), PushResponse(cursor))
        }

        route("GET", "/v1/records") { call ->
            val since = call.query["since"]?.toLongOrNull() ?: 0
            val answer = store.locked {
                val account = account(call)
                PullResponse(
                    account.records.values.filter { it.seq > since }.sortedBy { it.seq }.map {
                        RecordDto(it.id, it.kind, it.payload, it.updatedAt, it.deleted, it.seq, it.deviceId)
                    },
                    account.cursor,
                )
            }
            ok(PullResponse.serializer(), answer)
        }

        route("GET", "/v1/watch") { call ->
            val watcher = Watcher(call.who)
            watchers += watcher
            Reply.Stream { out ->
                try {
                    // A comment line first, so the client knows the stream is open.
                    out.write(": open\n\n".encodeToByteArray())
                    out.flush()
                    while (!stopped) {
                        val event = watcher.queue.poll(WATCH_PING_S, TimeUnit.SECONDS) ?: ": ping"
                        if (event == CLOSE) break
                        out.write("$event\n\n".encodeToByteArray())
                        out.flush()
                    }
                } finally {
                    watchers -= watcher
                }
            }
        }

        route("GET", "/v1/web-access") { call ->
            ok(WebAccessResponse.serializer(), WebAccessResponse(store.locked { account(call).webPassword != null }))
        }

        route("PUT", "/v1/web-access") { call ->
            val password = call.read(WebPasswordRequest.serializer()).password
            if (password != null && password.length !in 8..256) throw Refused(400, "a web password has 8 to 256 characters")
            val hash = password?.let { hashWebPassword(it) }
            store.locked(write = true) { account(call).webPassword = hash }
            noContent()
        }
    }

    /** The caller's account, under the store's lock. */
    private fun StandInState.account(call: Call): StoredAccount =
        accounts[call.who.accountId] ?: throw Refused(401, "no such account")

    private fun accountOf(call: Call): StoredAccount = store.locked { account(call) }

    private fun authenticate(token: String): Caller? {
        val (caller, expires) = accessTokens[token] ?: return null
        if (expires < now()) {
            accessTokens.remove(token)
            return null
        }
        val live = store.locked { accounts[caller.accountId]?.devices?.get(caller.deviceId)?.revoked == false }
        return caller.takeIf { live }
    }

    private fun issueAccess(caller: Caller): String =
        newToken().also { accessTokens[it] = caller to now() + ACCESS_TTL_MS }

    /** Tells the other devices of [from]'s account about a change. */
    private fun signal(from: Caller, signal: SignalDto) {
        val event = "data: " + standInJson.encodeToString(SignalDto.serializer(), signal)
        watchers.filter { it.caller.accountId == from.accountId && it.caller.deviceId != from.deviceId }
            .forEach { it.queue.offer(event) }
    }

    /** Tells every device of [accounts] but [from]'s own about a change. */
    internal fun signal(accounts: Collection<String>, from: Caller, signal: SignalDto) {
        val event = "data: " + standInJson.encodeToString(SignalDto.serializer(), signal)
        watchers.filter { it.caller.accountId in accounts && it.caller != from }.forEach { it.queue.offer(event) }
    }

    private fun newToken(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun hashWebPassword(password: String): String {
        val salt = ByteArray(16).also(random::nextBytes)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 210_000, 256)).encoded
        val b64 = Base64.getEncoder()
        return b64.encodeToString(salt) + ":" + b64.encodeToString(hash)
    }

    private companion object {
        const val CLOSE = "\u0000close"

        fun sha256(text: String): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()))
    }
}

/**
 * Starts the stand-in on 127.0.0.1. Arguments: `--port N` (else the `garrinor.syncStandIn.port`
 * property, else 8787) and `--data FILE` to keep the state in FILE across runs.
 */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = arg("--port")?.toInt() ?: System.getProperty("garrinor.syncStandIn.port")?.toInt() ?: 8787
    val server = SyncStandInServer(port, arg("--data")?.let { Paths.get(it) }).start()
    println("Sync stand-in listening on ${server.url}")
    Thread.currentThread().join()
}
