package app.garrinor.ui.sync

import app.garrinor.shared.io.PrivateConfig
import app.garrinor.shared.sync.DeviceLocalRecords
import app.garrinor.shared.sync.RemoteDevice
import app.garrinor.shared.sync.SYNC_SESSION_KIND
import app.garrinor.shared.sync.SyncClient
import app.garrinor.shared.sync.SyncHttpException
import app.garrinor.shared.sync.SyncLink
import app.garrinor.shared.sync.SyncLinkStore
import app.garrinor.shared.sync.SyncOutcome
import app.garrinor.shared.sync.SyncProtocolException
import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.sync.SyncSettings
import app.garrinor.shared.sync.SyncSettingsStore
import app.garrinor.shared.sync.SyncSignal
import app.garrinor.shared.sync.SyncState
import app.garrinor.shared.sync.SyncStateStore
import app.garrinor.shared.sync.openDataKey
import app.garrinor.shared.sync.sealDataKey
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.shared.vault.getAs
import app.garrinor.shared.vault.putAs
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Path
import java.security.SecureRandom
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

private const val PUSH_DEBOUNCE_MS = 1500L

/** Watch reconnect backoff bounds: min seeds it, max caps the doubling. */
internal const val WATCH_RETRY_MIN_MS = 1_000L
/**
 * Example: waits of 1s, 2s, 4s, 8s, 16s and 32s, then 60s from the seventh retry on.
 */
private const val WATCH_RETRY_MAX_MS = 60_000L

/** Retry backoff bounds for a failed sync: min seeds it, max caps the doubling. */
private const val SYNC_RETRY_MIN_MS = 5_000L
/**
 * Example: waits of 5s, 10s, 20s and 40s, then capped at 60s.
 */
private const val SYNC_RETRY_MAX_MS = 60_000L

/** How often the server is asked whether it is up. */
private const val REACHABILITY_POLL_MS = 10_000L

/** Letters of a pairing code's secret half: no 0/O or 1/I to mix up. */
private const val PAIRING_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

/** The secret half of a pairing code, which never reaches the server: 12 letters, 60 bits. */
private const val PAIRING_SECRET_LENGTH = 12

/** How a pairing code travels in a QR code: the server's address with the code. */
private const val PAIRING_LINK_PREFIX = "garrinor://pair?"

/** A random device id: fresh salt bytes written as hex. */
internal fun randomDeviceId(crypto: VaultCrypto): String {
    val bytes = crypto.newSalt()
    return bytes.toHex()
}

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** One sync run for a session; [EngineSyncRunner] is the real one. */
interface SyncRunner {
    suspend fun sync(s: SyncSession): SyncOutcome
}

/** Whether the sync server answers. */
enum class ServerReachable { REACHABLE, UNREACHABLE }

/**
 * A pairing offer for a new device: the [code] to type on it, the [link] (server and code) for
 * its camera, and when the offer lapses.
 */
data class PairingOffer(val code: String, val link: String, val expiresAt: Long)

/** How starting a pairing went. */
sealed interface PairingStart {
    data class Ready(val offer: PairingOffer) : PairingStart

    data class Failed(val reason: SyncFailureReason) : PairingStart
}

/** This device's sign-in, kept in the vault (device-local): what restores the session after unlock. */
@Serializable
private data class SavedSignIn(val accountId: String, val deviceId: String, val refreshToken: String)

/** A set-up waiting for the user to let the account password become the vault's. */
private class PendingSetup(
    val serverUrl: String,
    val accountId: String,
    val password: CharArray,
    val createAccount: Boolean,
    val signedIn: Pair<SyncClient, SyncSession>? = null,
)

/**
 * Runs sync for one [vault]: sets up or signs in to an account, keeps a live session while the
 * vault is open (local changes pushed after [PUSH_DEBOUNCE_MS], the server's watch stream and its
 * reachability followed, failed runs retried), and links further devices by pairing.
 *
 * Every device of an account shares one data key, which seals the records that leave; the server
 * keeps it sealed under the account password, which becomes the vault's master password (after
 * the user agrees, when it was another). The link, settings and sync state live in [dataDir];
 * the device's refresh token lives in the vault, so nothing signs in while it is locked.
 */
class SyncCoordinator(
    val vault: Vault,
    private val crypto: VaultCrypto = IonspinVaultCrypto(),
    dataDir: Path = PrivateConfig.dataDir(),
    private val deviceName: String = defaultDeviceName(),
    private val platform: String = System.getProperty("os.name").orEmpty().lowercase(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val newClient: (serverUrl: String) -> SyncClient = { SyncClient(it) },
) {
    private val links = SyncLinkStore(dataDir.resolve("sync.json"))
    val settingsStore = SyncSettingsStore(dataDir.resolve("sync-settings.json"))
    val syncState = SyncStateStore(dataDir.resolve("sync-state.json"))
    val deviceLocal = DeviceLocalRecords()
    val syncMutex = Mutex()

    @Volatile
    private var link: SyncLink? = links.load()

    internal val _status = MutableStateFlow<SyncStatus>(
        link?.let { SyncStatus.Configured(it.serverUrl, it.accountId) } ?: SyncStatus.Disabled,
    )
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    internal val _syncSettings = MutableStateFlow(settingsStore.load())
    val syncSettings: StateFlow<SyncSettings> = _syncSettings.asStateFlow()

    /** The account this device is linked to; null while sync isn't set up. */
    val savedConfig: SyncLink? get() = link

    @Volatile
    var client: SyncClient? = null
        private set

    @Volatile
    var session: SyncSession? = null
        private set

    /** Bumped whenever the session is replaced or dropped, so work for an old one stands down. */
    @Volatile
    var sessionEpoch: Long = 0
        private set

    /** Set while the vault is locked: nothing syncs until [resumeAfterUnlock]. */
    @Volatile
    var lockPaused: Boolean = false
        private set

    /** Where team, share and membership signals go; the teams coordinator puts its handler here. */
    @Volatile
    var onTeamSignal: ((SyncSignal) -> Unit)? = {}

    /** Runs once the vault has taken on another data key (sign-in, pairing); the start turns biometrics off here. */
    @Volatile
    var onVaultRekeyed: () -> Unit = {}

    /** Runs after a sync run took records in; the start reads the lists again here. */
    @Volatile
    var onRecordsTaken: () -> Unit = {}

    private var live: Job? = null
    private var reachability: Job? = null
    private var reachingFor: SyncClient? = null
    private var retry: Job? = null
    private var retryDelay = SYNC_RETRY_MIN_MS
    private var pending: PendingSetup? = null

    /** The key the active link's sync state is kept under; null without a link. */
    fun cursorKey(of: SyncLink? = link): String? = of?.let { "${it.serverUrl}|${it.accountId}" }

    /** Whether a signalled [cursor] is past what this device has pulled. */
    fun signalAdvancesCursor(cursor: Long): Boolean = cursorKey()?.let { cursor > syncState.cursor(it) } ?: false

    suspend fun refreshSyncSettings() {
        _syncSettings.value = withContext(Dispatchers.IO) { settingsStore.load() }
    }

    /** Saves what syncs (see [SyncSettingsSaver]) and syncs with it. */
    fun setSyncSettings(settings: SyncSettings): Job {
        val previous = _syncSettings.value
        _syncSettings.value = settings
        return scope.launch {
            SyncSettingsSaver(settings, previous, this@SyncCoordinator)()
            if (_syncSettings.value == settings) runSync()
        }
    }

    /**
     * Sets this device up on [accountId] at [serverUrl]: opens the account first when
     * [createAccount], then signs in with [password]. When [password] isn't the vault's master
     * password, the status asks first ([SyncStatus.NeedsPasswordReplaceConfirm]); see
     * [confirmPasswordReplace]. The outcome is in [status].
     */
    suspend fun setUp(serverUrl: String, accountId: String, password: CharArray, createAccount: Boolean) {
        cancelPasswordReplace()
        val url = runCatching { normalizeServerUrl(serverUrl) }.getOrNull() ?: return fail(SyncFailureReason.ConnectFailed)
        val p = PendingSetup(url, accountId.trim(), password.copyOf(), createAccount)
        // The work belongs to the coordinator: a caller that goes away (a closed dialog) leaves it running.
        scope.async { setUp(p, false) }.await()
    }

    /** Goes on with the set-up that waits for the account password to become the vault's. */
    suspend fun confirmPasswordReplace() {
        val p = pending ?: return
        pending = null
        val signedIn = p.signedIn
        scope.async {
            if (signedIn == null) {
                setUp(p, true)
            } else {
                try {
                    adopt(p, signedIn.first, signedIn.second)
                } finally {
                    p.password.fill('\u0000')
                }
            }
        }.await()
    }

    /** Drops a set-up waiting for [confirmPasswordReplace]; the vault keeps its password. */
    fun cancelPasswordReplace() {
        val p = pending ?: return
        pending = null
        p.password.fill('\u0000')
        if (_status.value is SyncStatus.NeedsPasswordReplaceConfirm) _status.value = restingStatus()
    }

    private suspend fun setUp(p: PendingSetup, replaceConfirmed: Boolean) {
        if (!vault.isUnlocked()) return fail(SyncFailureReason.VaultLocked).also { p.password.fill('\u0000') }
        // The vault is open, also one created after an erase while locked: the sign-in's session runs.
        lockPaused = false
        _status.value = SyncStatus.Busy
        var keep = false
        val c = newClient(p.serverUrl)
        try {
            val samePassword = replaceConfirmed || withContext(Dispatchers.Default) { vault.verifyPassword(p.password) }
            // A new account takes the vault's key under its password: ask before anything is sent.
            if (p.createAccount && !samePassword) {
                keep = true
                return waitForReplace(p)
            }
            if (p.createAccount) {
                val key = checkNotNull(vault.dataKey()) { "vault is locked" }
                val wrapped = withContext(Dispatchers.Default) { sealDataKey(crypto, p.password, key) }.also { key.fill(0) }
                c.register(p.accountId, p.password, wrapped)
            }
            val s = c.signIn(p.accountId, p.password, randomDeviceId(crypto), deviceName, platform)
            if (!samePassword) {
                keep = true
                return waitForReplace(PendingSetup(p.serverUrl, p.accountId, p.password, false, c to s))
            }
            adopt(p, c, s)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e.syncFailure(SyncFailureReason.ConnectFailed), e.message)
        } finally {
            if (!keep) p.password.fill('\u0000')
        }
    }

    private fun waitForReplace(p: PendingSetup) {
        pending = p
        _status.value = SyncStatus.NeedsPasswordReplaceConfirm(p.serverUrl, p.accountId)
    }

    /** The vault takes on the account's key (and password), then the session starts. */
    private suspend fun adopt(p: PendingSetup, c: SyncClient, s: SyncSession) {
        _status.value = SyncStatus.Busy
        try {
            val accountKey = withContext(Dispatchers.Default) { openDataKey(crypto, p.password, c.wrappedDataKey(s)) }
                ?: return fail(SyncFailureReason.AccountKeyNotAdopted)
            val mine = vault.dataKey()
            try {
                val replace = mine == null || !mine.contentEquals(accountKey) || !vault.verifyPassword(p.password)
                if (replace) {
                    try {
                        withContext(Dispatchers.Default) { vault.rekey(p.password, accountKey) }
                        onVaultRekeyed()
                    } catch (e: Exception) {
                        return fail(SyncFailureReason.VaultRekeyFailed, e.message)
                    }
                }
            } finally {
                mine?.fill(0)
                accountKey.fill(0)
            }
            start(SyncLink(p.serverUrl, p.accountId, s.deviceId), c, s)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e.syncFailure(SyncFailureReason.ConnectFailed), e.message)
        }
    }

    /** Saves the link and the sign-in, then runs the session. */
    private suspend fun start(newLink: SyncLink, c: SyncClient, s: SyncSession) {
        withContext(Dispatchers.IO) {
            links.save(newLink)
            vault.putAs(SYNC_SESSION_KIND, "current", SavedSignIn(s.accountId, s.deviceId, s.refreshToken))
        }
        link = newLink
        activate(c, s)
    }

    /** Makes [s] the live session: pushes, watch and reachability follow it; then a first sync. */
    @OptIn(FlowPreview::class)
    private suspend fun activate(c: SyncClient, s: SyncSession) {
        stopLive()
        val old = client
        client = c
        session = s
        val epoch = ++sessionEpoch
        if (old != null && old !== c) SessionCloser(old)()
        // When the reachability collector itself restored the session, it goes on as it is.
        if (reachingFor !== c || reachability?.isActive != true) followReachability(c, ServerReachable.REACHABLE)
        live = scope.launch {
            launch { vault.changes.debounce(PUSH_DEBOUNCE_MS).collect(LocalPushCollector(this@SyncCoordinator, epoch)) }
            launch { watch(c, s) }
        }
        runSync()
    }

    private suspend fun watch(c: SyncClient, s: SyncSession) {
        val backoff = Ref.LongRef().apply { element = WATCH_RETRY_MIN_MS }
        while (currentCoroutineContext().isActive) {
            try {
                c.watch(s).collect(SyncWatchCollector(backoff, this))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e.syncFailure(SyncFailureReason.Network) == SyncFailureReason.Unauthorized) {
                    return endSession(SyncFailureReason.Unauthorized)
                }
            }
            delay(backoff.element)
            backoff.element = (backoff.element * 2).coerceAtMost(WATCH_RETRY_MAX_MS)
        }
    }

    private fun followReachability(c: SyncClient, initial: ServerReachable) {
        reachability?.cancel()
        reachingFor = c
        reachability = scope.launch {
            flow {
                while (true) {
                    emit(if (c.health()) ServerReachable.REACHABLE else ServerReachable.UNREACHABLE)
                    delay(REACHABILITY_POLL_MS)
                }
            }.distinctUntilChanged()
                .collect(ReachabilityCollector(Ref.ObjectRef<ServerReachable>().apply { element = initial }, this@SyncCoordinator))
        }
    }

    /** One sync run now, unless paused or without a session; the outcome is in [status]. */
    suspend fun runSync() {
        val s = session ?: return
        val c = client ?: return
        if (lockPaused || !vault.isUnlocked()) return
        syncMutex.withLock {
            if (session !== s) return
            _status.value = SyncStatus.Busy
            try {
                val outcome = EngineSyncRunner(this, c).sync(s)
                retryDelay = SYNC_RETRY_MIN_MS
                _status.value = SyncStatus.Online(s.accountId, outcome.pushed, outcome.pulled)
                if (outcome.pulled > 0) onRecordsTaken()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val reason = e.syncFailure(SyncFailureReason.SyncFailed)
                if (reason == SyncFailureReason.Unauthorized) {
                    endSession(reason)
                } else {
                    _status.value = SyncStatus.Failed(reason, e.message)
                    retryLater()
                }
            }
        }
    }

    private fun retryLater() {
        val wait = retryDelay
        retryDelay = (wait * 2).coerceAtMost(SYNC_RETRY_MAX_MS)
        retry?.cancel()
        retry = scope.launch {
            delay(wait)
            runSync()
        }
    }

    /** A sync run in the background, or a sign-in from the saved one when there is no session. */
    fun syncNow(): Job = scope.launch { if (session == null) restoreSession() else runSync() }

    /** Signs in again from the sign-in the vault keeps (after unlock, or when the server is back). */
    suspend fun restoreSession() {
        val l = link ?: return
        if (lockPaused || !vault.isUnlocked() || session != null) return
        val saved = runCatching { vault.getAs<SavedSignIn>(SYNC_SESSION_KIND, "current") }.getOrNull()
            ?.takeIf { it.accountId == l.accountId }
        if (saved == null) {
            _status.value = SyncStatus.Configured(l.serverUrl, l.accountId)
            return
        }
        val c = client ?: newClient(l.serverUrl).also { client = it }
        _status.value = SyncStatus.Busy
        try {
            activate(c, c.resume(saved.accountId, saved.deviceId, saved.refreshToken))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val reason = e.syncFailure(SyncFailureReason.ConnectFailed)
            fail(reason, e.message)
            // Once the server answers again, the reachability collector signs in anew.
            if (reason == SyncFailureReason.Network) followReachability(c, ServerReachable.UNREACHABLE)
        }
    }

    /** The vault locks: the session is dropped and nothing runs until [resumeAfterUnlock]. */
    fun pauseForLock() {
        lockPaused = true
        stopLive()
        reachability?.cancel()
        session = null
        sessionEpoch++
        cancelPasswordReplace()
        _status.value = restingStatus()
    }

    /** The vault is open again: the session comes back from the saved sign-in. */
    fun resumeAfterUnlock(): Job {
        lockPaused = false
        return scope.launch { restoreSession() }
    }

    /** Unlinks this device: signs it out on the server and forgets the account here. Records stay. */
    fun disconnect(): Job = scope.launch {
        stopLive()
        reachability?.cancel()
        syncMutex.withLock {
            val s = session
            val c = client
            session = null
            client = null
            sessionEpoch++
            if (s != null && c != null) {
                try {
                    c.revokeDevice(s, s.deviceId)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Offline: the server keeps the device until it is revoked from another one.
                }
            }
            withContext(Dispatchers.IO) {
                links.clear()
                if (vault.isUnlocked()) vault.delete(SYNC_SESSION_KIND, "current")
            }
            link = null
            c?.let { SessionCloser(it)() }
            _status.value = SyncStatus.Disabled
        }
    }

    /**
     * The vault was erased, and the sign-in it kept with it: this device's link and the sync state
     * of every link go too, so a later sign-in or join takes the account's records as they are.
     */
    fun forgetAfterReset(): Job = scope.launch {
        disconnect().join()
        syncState.clear()
    }

    /** The account's devices; empty when they can't be had. Never throws but for cancellation. */
    suspend fun listDevices(): List<RemoteDevice> {
        val s = session ?: return emptyList()
        val c = client ?: return emptyList()
        return try {
            c.devices(s)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Revokes device [id]; false when that failed. Never throws but for cancellation. */
    suspend fun revokeDevice(id: String): Boolean {
        val s = session ?: return false
        val c = client ?: return false
        return try {
            c.revokeDevice(s, id)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    /** Whether the account has a web password; null when that can't be told. */
    suspend fun webAccessEnabled(): Boolean? {
        val s = session ?: return null
        val c = client ?: return null
        return try {
            WebAccessEnabledChecker()(c, s)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /** Sets the account's web password; [password] is wiped afterwards. */
    internal suspend fun setWebPassword(password: CharArray): WebAccessChange =
        try {
            webAccessChange { c, s -> WebPasswordSetter(password)(c, s) }
        } finally {
            password.fill('\u0000')
        }

    internal suspend fun clearWebPassword(): WebAccessChange = webAccessChange { c, s -> WebPasswordClearer()(c, s) }

    private suspend fun webAccessChange(change: suspend (SyncClient, SyncSession) -> Unit): WebAccessChange {
        val s = session ?: return WebAccessChange.NotConnected
        val c = client ?: return WebAccessChange.NotConnected
        return try {
            change(c, s)
            WebAccessChange.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WebAccessChange.Failed(e.syncFailure(SyncFailureReason.Rejected), e.message)
        }
    }

    /**
     * Offers the vault's data key to a new device: sealed under a secret that only the returned
     * code holds, so the server, which keeps the sealed key, can't open it.
     */
    suspend fun startPairing(): PairingStart {
        val s = session ?: return PairingStart.Failed(SyncFailureReason.Unauthorized)
        val c = client ?: return PairingStart.Failed(SyncFailureReason.Unauthorized)
        val key = vault.dataKey() ?: return PairingStart.Failed(SyncFailureReason.VaultLocked)
        val random = SecureRandom()
        val secret = CharArray(PAIRING_SECRET_LENGTH) { PAIRING_ALPHABET[random.nextInt(PAIRING_ALPHABET.length)] }
        return try {
            val sealed = withContext(Dispatchers.Default) { sealDataKey(crypto, secret, key) }
            val offer = c.startPairing(s, sealed)
            val code = (offer.code + String(secret)).chunked(4).joinToString("-")
            val qr = PAIRING_LINK_PREFIX + "server=" + URLEncoder.encode(s.serverUrl, Charsets.UTF_8) + "&code=" + code
            PairingStart.Ready(PairingOffer(code, qr, offer.expiresAt))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PairingStart.Failed(e.syncFailure(SyncFailureReason.PairingFailed))
        } finally {
            key.fill(0)
            secret.fill(' ')
        }
    }

    /**
     * Joins the account another device offers by pairing: [input] is its code (the server then
     * being [serverUrl]) or its QR link. A vault that doesn't exist yet is created under
     * [password] with the account's key; an open one takes the key on, [password] being its
     * master password. Returns null on success, else why it failed (also in [status]).
     */
    suspend fun joinByPairing(input: String, serverUrl: String?, password: CharArray): SyncFailureReason? =
        scope.async { join(input, serverUrl, password) }.await()

    private suspend fun join(input: String, serverUrl: String?, password: CharArray): SyncFailureReason? {
        val parsed = parsePairing(input, serverUrl) ?: return failed(SyncFailureReason.PairingCodeMalformed)
        if (!vault.isUnlocked() && vault.exists()) return failed(SyncFailureReason.VaultLocked)
        if (vault.isUnlocked() && !withContext(Dispatchers.Default) { vault.verifyPassword(password) }) {
            return failed(SyncFailureReason.WrongDevicePassword)
        }
        val (server, code, secret) = parsed
        _status.value = SyncStatus.Busy
        val c = newClient(server)
        val created = !vault.isUnlocked()
        return try {
            val deviceId = randomDeviceId(crypto)
            val claim = c.claimPairing(code, deviceId, deviceName, platform)
            val key = withContext(Dispatchers.Default) { openDataKey(crypto, secret, claim.encryptedDataKey) }
                ?: return failed(SyncFailureReason.PairingFailed)
            try {
                withContext(Dispatchers.Default) {
                    if (created) vault.create(password, key) else vault.rekey(password, key)
                }
                onVaultRekeyed()
            } catch (e: Exception) {
                return failed(SyncFailureReason.VaultRekeyFailed, e.message)
            } finally {
                key.fill(0)
            }
            val s = SyncSession(server, claim.accountId, deviceId, claim.accessToken, claim.refreshToken)
            val newLink = SyncLink(server, claim.accountId, deviceId)
            // The vault is open now. One created here has synced nothing, whatever this folder
            // kept from a vault erased while locked, so none of that is taken for a deletion.
            lockPaused = false
            if (created) syncState.put(cursorKey(newLink)!!, SyncState())
            start(newLink, c, s)
            (_status.value as? SyncStatus.Failed)?.reason
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed(e.syncFailure(SyncFailureReason.PairingFailed, notFound = SyncFailureReason.PairingCodeInvalid), e.message)
        } finally {
            secret.fill(' ')
        }
    }

    private fun stopLive() {
        live?.cancel()
        live = null
        retry?.cancel()
    }

    /** The session is refused (this device was revoked): it ends, the link stays for a new sign-in. */
    private fun endSession(reason: SyncFailureReason) {
        stopLive()
        session = null
        sessionEpoch++
        _status.value = SyncStatus.Failed(reason)
    }

    private fun restingStatus(): SyncStatus =
        link?.let { SyncStatus.Configured(it.serverUrl, it.accountId) } ?: SyncStatus.Disabled

    private fun fail(reason: SyncFailureReason, detail: String? = null) {
        _status.value = SyncStatus.Failed(reason, detail)
    }

    private fun failed(reason: SyncFailureReason, detail: String? = null): SyncFailureReason =
        reason.also { fail(it, detail) }
}

/**
 * A pairing [input] split into the server, the server's code and the secret half: from a QR link,
 * or from a typed code with the server given apart. Null when it isn't one.
 */
private fun parsePairing(input: String, serverUrl: String?): Triple<String, String, CharArray>? {
    val text = input.trim()
    val (server, code) = if (text.startsWith(PAIRING_LINK_PREFIX)) {
        val query = text.removePrefix(PAIRING_LINK_PREFIX).split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
        (query["server"] ?: return null) to (query["code"] ?: return null)
    } else {
        (serverUrl?.takeIf { it.isNotBlank() } ?: return null) to text
    }
    val letters = code.uppercase().filter { it.isLetterOrDigit() }
    if (letters.length <= PAIRING_SECRET_LENGTH || letters.any { it !in PAIRING_ALPHABET }) return null
    val url = runCatching { normalizeServerUrl(server) }.getOrNull() ?: return null
    return Triple(url, letters.dropLast(PAIRING_SECRET_LENGTH), letters.takeLast(PAIRING_SECRET_LENGTH).toCharArray())
}

/** [url] trimmed, without a trailing slash; it must be an http(s) address with a host. */
internal fun normalizeServerUrl(url: String): String {
    val trimmed = url.trim().trimEnd('/')
    val uri = URI(trimmed)
    require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrEmpty()) { "not a server address" }
    return trimmed
}

/** Why [this] failed, as the UI tells it: HTTP statuses by meaning, I/O as the network. */
internal fun Throwable.syncFailure(
    fallback: SyncFailureReason,
    notFound: SyncFailureReason = SyncFailureReason.AccountNotFound,
): SyncFailureReason = when (this) {
    is SyncHttpException -> when (status) {
        401, 403 -> SyncFailureReason.Unauthorized
        404 -> notFound
        409 -> SyncFailureReason.AccountExists
        410 -> SyncFailureReason.PairingCodeExpired
        429 -> SyncFailureReason.TooManyRequests
        in 500..599 -> SyncFailureReason.ServerError
        else -> SyncFailureReason.Rejected
    }
    is IOException -> SyncFailureReason.Network
    is SyncProtocolException -> SyncFailureReason.Protocol
    else -> fallback
}

private fun defaultDeviceName(): String =
    runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
        ?: System.getProperty("user.name").orEmpty().ifBlank { "desktop" }
