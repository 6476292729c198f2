/*
 * Manages a device's view of its teams: it keeps each team's and scope's opened key ring in
 * memory, and caches the records pulled from scopes in TeamSpaces. Every public operation goes
 * through op, which needs a live link and an unlocked vault, holds one mutex, and turns failures
 * into the error flow. refreshUnlocked rebuilds the teams list and replaces or drops rings.
 * syncScope pulls records with those rings into TeamSpaces. rotate seals an extended ring to the
 * remaining recipients. Team and membership signals from the sync coordinator trigger a refresh
 * and a pull.
 */
package app.garrinor.ui.teams

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.sync.SyncSignal
import app.garrinor.shared.team.AccountIdentity
import app.garrinor.shared.team.PeerKeys
import app.garrinor.shared.team.Pin
import app.garrinor.shared.team.TeamClient
import app.garrinor.shared.team.TeamMember
import app.garrinor.shared.team.TeamMemberStatus
import app.garrinor.shared.team.TeamRole
import app.garrinor.shared.team.TeamScopeRef
import app.garrinor.shared.team.TeamScopeRef.Companion.TEAM_KEY
import app.garrinor.shared.team.accountKeyFingerprint
import app.garrinor.shared.team.pinNotice
import app.garrinor.shared.team.sealTo
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.shared.vault.VaultRecord
import app.garrinor.shared.vault.b64
import app.garrinor.shared.vault.unb64
import app.garrinor.sync.wire.RecordDto
import app.garrinor.sync.wire.TeamActivityResponse
import app.garrinor.sync.wire.TeamSessionEventRequest
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.sync.TeamLink
import app.garrinor.ui.sync.toHex
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The vault record kind a confirmed peer's fingerprint is pinned under (by account id). */
private const val PIN_KIND = "team-pin"

/**
 * Ignores unknown keys, so shared records and team configs carrying extra fields still decode. It
 * is used both to seal records and to open or parse them.
 */
private val teamJson = Json { ignoreUnknownKeys = true }

/** A team as the Teams view shows it; [members] and [scopes] are read for active teams only. */
data class TeamUi(
    val id: String,
    val name: String,
    val status: TeamMemberStatus,
    val hasKey: Boolean,
    val role: TeamRole,
    val keyEpoch: Long,
    val members: List<TeamMember> = emptyList(),
    val scopes: List<TeamScopeUi> = emptyList(),
)

/** A scope of a team: who holds a grant on it, and whether this device holds its key. */
data class TeamScopeUi(val id: String, val name: String, val keyEpoch: Long, val hasKey: Boolean, val grants: Set<String>)

/** A peer's key as read from the server: its [fingerprint] and what was [pinned] for it before. */
data class InvitePreview(val accountId: String, val fingerprint: String, val pinned: Pin)

/** The outcome of reading a peer's key. */
sealed interface PeerKeyVerdict {
    data class Ready(val preview: InvitePreview) : PeerKeyVerdict

    data class Failed(val reason: TeamsFailure) : PeerKeyVerdict
}

/** Settings a team enforces on its members' devices, shared as a record of [KIND]; null leaves the member's choice. */
@Serializable
data class TeamConfig(val allowServerClipboardWrite: Boolean? = null, val confirmProductionWarnings: Boolean? = null) {
    companion object {
        const val KIND = "team-config"
    }
}

/** The records this device read from team scopes, opened, with each scope's pull cursor. Memory only. */
internal class TeamSpaces {
    /**
     * The cursor starts at 0, so a scope that was never pulled is read from the start.
     * LinkedHashMap keeps first-arrival order, and an update in place keeps an id's position.
     */
    private class Space(var cursor: Long = 0, val records: MutableMap<String, VaultRecord> = LinkedHashMap())

    private val spaces = HashMap<TeamScopeRef, Space>()

    /** Bumped on every change, for views to read the records again. */
    val version = MutableStateFlow(0L)

    /**
     * Returns 0 for a scope never pulled or since forgotten, so the next pull starts over for it.
     */
    @Synchronized
    fun cursor(ref: TeamScopeRef): Long = spaces[ref]?.cursor ?: 0

    @Synchronized
    fun take(ref: TeamScopeRef, cursor: Long, put: List<VaultRecord>, removed: List<String>) {
        // Puts are applied before removals, so an id in both lists ends up removed. The cursor is
        // replaced, not maxed, with the server's value.
        val space = spaces.getOrPut(ref) { Space() }
        put.forEach { space.records[it.id] = it }
        removed.forEach { space.records.remove(it) }
        space.cursor = cursor
        version.value++
    }

    /** The team's records by scope id. */
    @Synchronized
    fun records(teamId: String): Map<String, List<VaultRecord>> =
        spaces.filterKeys { it.teamId == teamId }.entries.associate { it.key.scopeId to it.value.records.values.toList() }

    @Synchronized
    fun record(ref: TeamScopeRef, id: String): VaultRecord? = spaces[ref]?.records?.get(id)

    @Synchronized
    fun forgetScope(teamId: String, scopeId: String) {
        // The version is bumped even when no such scope was cached.
        spaces.remove(TeamScopeRef(teamId, scopeId))
        version.value++
    }

    @Synchronized
    fun forgetTeam(teamId: String) {
        spaces.keys.removeIf { it.teamId == teamId }
        version.value++
    }

    @Synchronized
    fun teamIds(): Set<String> = spaces.keys.mapTo(HashSet()) { it.teamId }
}

/**
 * Runs teams over [sync]'s session: teams, members, invites, roles, scopes and the records shared
 * into them. Each team and scope has a key ring (every epoch's key) sealed to each member's or
 * grantee's public key; removing someone rotates the rings they held, raising the epoch by one.
 * This account's identity derives from the vault's data key (see [AccountIdentity]); peers' keys
 * are pinned in the vault when confirmed. Operations mark their failure in [error], never throw.
 */
class TeamsCoordinator(
    val vault: Vault,
    private val sync: SyncCoordinator,
    private val crypto: VaultCrypto = IonspinVaultCrypto(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Replaced as a whole by refreshUnlocked; forgetTeamLocally filters out one team.
     */
    private val _teams = MutableStateFlow<List<TeamUi>>(emptyList())
    val teams: StateFlow<List<TeamUi>> = _teams.asStateFlow()

    private val _error = MutableStateFlow<TeamsError?>(null)
    val error: StateFlow<TeamsError?> = _error.asStateFlow()

    /**
     * The sealing identity adds a peer when its fetched key disagrees with its pin; confirmShown
     * removes the peer once a new fingerprint is pinned.
     */
    private val _refusedPeers = MutableStateFlow<Set<String>>(emptySet())

    /** Peers whose key no longer matched its pin, so a rotation or grant left them out. */
    val refusedPeers: StateFlow<Set<String>> = _refusedPeers.asStateFlow()

    internal val spaces = TeamSpaces()

    /** Opened key rings (epoch to key) by team ([TEAM_KEY]) and scope. */
    private val rings = ConcurrentHashMap<TeamScopeRef, Map<Long, ByteArray>>()
    /**
     * Serialises op blocks, so refreshes, pulls, rotations and ring updates never interleave.
     * peerKey, activity, reportSessionOpened and the seal and open helpers don't take it.
     */
    private val mutex = Mutex()

    /**
     * The session the own keys were last published on. It is compared by identity, so each new
     * session object publishes once.
     */
    @Volatile private var published: SyncSession? = null
    /**
     * Read on every report, so the setter can pass a live setting rather than a snapshot.
     */
    @Volatile private var reportEnabled: () -> Boolean = { true }

    init {
        // A Team signal refreshes and then pulls that team's scopes; a Membership signal only
        // refreshes. Each step is a separate op, so each waits its turn on the mutex.
        sync.onTeamSignal = { signal ->
            when (signal) {
                is SyncSignal.Team -> scope.launch { refresh(); syncTeam(signal.teamId) }
                SyncSignal.Membership -> scope.launch { refresh() }
                else -> Unit
            }
        }
    }

    /** The account this device is linked to; null without sync. */
    fun ownAccountId(): String? = sync.savedConfig?.accountId

    /** This account's fingerprint, for peers to compare; null while the vault is locked. */
    fun ownFingerprint(): String? = identity()?.fingerprint

    fun clearError() {
        _error.value = null
    }

    suspend fun refresh() = op { refreshUnlocked(it.session, it.client) }

    /** Pulls every scope this device holds a key for. */
    suspend fun syncAll() = op { link -> _teams.value.forEach { syncTeamUnlocked(link, it.id) } }

    suspend fun syncTeam(teamId: String) = op { syncTeamUnlocked(it, teamId) }

    suspend fun createTeam(name: String) = op { link ->
        val ring = mapOf(1L to crypto.newKey())
        // A new team starts with one fresh key at epoch 1, sealed only to this account. Its name
        // is sealed under that same ring, so it reads as "1:" followed by the ciphertext.
        link.client.createTeam(link.session, newId(), sealRing(me().keys, ring), sealMeta(ring, name.encodeToByteArray()))
        refreshUnlocked(link.session, link.client)
    }

    suspend fun deleteTeam(id: String) = op { deleteTeamAndRefresh(it.client, it.session, id) }

    /**
     * Leaving is removing this account's own id from the team.
     */
    suspend fun leave(id: String) = op { removeMemberAndReread(it.client, it.session, id, it.session.accountId) }

    suspend fun accept(id: String) = op { link ->
        link.client.accept(link.session, id)
        // The refresh must come first: it opens the accepted team's rings and lists its scopes,
        // which syncTeamUnlocked reads from the teams flow.
        refreshUnlocked(link.session, link.client)
        syncTeamUnlocked(link, id)
    }

    suspend fun decline(id: String) = op { link ->
        link.client.decline(link.session, id)
        refreshUnlocked(link.session, link.client)
    }

    /** Reads [accountId]'s key for an invite; null (and a marked failure) when it can't be had. */
    suspend fun previewPeerKey(accountId: String): InvitePreview? = when (val verdict = peerKey(accountId)) {
        is PeerKeyVerdict.Ready -> verdict.preview
        is PeerKeyVerdict.Failed -> null.also { markError(verdict.reason) }
    }

    /**
     * Runs outside op, without the lock or a vault check. With a locked vault, pinOf yields
     * Pin.None.
     */
    suspend fun peerKey(accountId: String): PeerKeyVerdict {
        val link = link() ?: return PeerKeyVerdict.Failed(TeamsFailure.NotConnected)
        var preview: InvitePreview? = null
        val failure = failureOf {
            val keys = link.client.fetchPublicKey(link.session, accountId) ?: throw TeamsFailureException(TeamsFailure.NoRecipientKey)
            preview = InvitePreview(accountId, accountKeyFingerprint(keys.sharing, keys.signing), pinOf(accountId))
        }
        // When no preview was built and failureOf reported nothing, the result falls back to
        // Protocol.
        return preview?.let { PeerKeyVerdict.Ready(it) } ?: PeerKeyVerdict.Failed(failure ?: TeamsFailure.Protocol)
    }

    /** The pins kept for [accountIds]; [Pin.None] for each while the vault is locked. */
    suspend fun peerPins(accountIds: List<String>): Map<String, Pin> = accountIds.associateWith { pinOf(it) }

    /** Invites the previewed account, sealing the team key to the key that was verified; pins that key. */
    suspend fun invite(teamId: String, preview: InvitePreview, role: TeamRole) = op { link ->
        val ring = rings[TeamScopeRef(teamId, TEAM_KEY)] ?: throw TeamsFailureException(TeamsFailure.NoKey)
        // The key is fetched again and compared with the fingerprint the user saw. If it changed,
        // the invite stops before anything is sent, so the ring is only ever sealed to the
        // verified key.
        val keys = link.client.fetchPublicKey(link.session, preview.accountId) ?: throw TeamsFailureException(TeamsFailure.NoRecipientKey)
        if (accountKeyFingerprint(keys.sharing, keys.signing) != preview.fingerprint) throw TeamsFailureException(TeamsFailure.RecipientKeyChanged)
        link.client.invite(link.session, teamId, preview.accountId, sealRing(keys, ring), role)
        // The pin is written after the invite is sent. A pin failure is marked and skips the
        // refresh, but the invite stands.
        confirmShown(preview.accountId, preview)?.let { throw TeamsFailureException(it) }
        refreshUnlocked(link.session, link.client)
    }

    /** Pins a member's key once its fingerprint was compared. */
    suspend fun confirmPeer(preview: InvitePreview) = op { confirmPeerAndShow(it.client, it.session, preview) }

    suspend fun changeRole(teamId: String, accountId: String, role: TeamRole) =
        op { changeRoleAndRefresh(it.client, it.session, teamId, accountId, role) }

    /** Removes a member and rotates the team key and the scope keys it held. */
    suspend fun removeMember(teamId: String, accountId: String) =
        op { removeMemberAndReread(it.client, it.session, teamId, accountId) }

    suspend fun createScope(teamId: String, name: String) = op { link ->
        val teamRing = rings[TeamScopeRef(teamId, TEAM_KEY)] ?: throw TeamsFailureException(TeamsFailure.NoKey)
        // A scope ring starts at epoch 1, sealed only to this account. Its name is sealed under
        // the team ring, so every holder of the team key can read it.
        val ring = mapOf(1L to crypto.newKey())
        link.client.createScope(link.session, teamId, newId(), sealRing(me().keys, ring), sealMeta(teamRing, name.encodeToByteArray()))
        refreshUnlocked(link.session, link.client)
    }

    suspend fun deleteScope(teamId: String, scopeId: String) = op { link ->
        link.client.deleteScope(link.session, teamId, scopeId)
        // The cached records go before the refresh, so views stop showing them even if the refresh
        // fails.
        spaces.forgetScope(teamId, scopeId)
        refreshUnlocked(link.session, link.client)
    }

    suspend fun grantScope(teamId: String, scopeId: String, accountId: String) = op { link ->
        val ring = rings[TeamScopeRef(teamId, scopeId)] ?: throw TeamsFailureException(TeamsFailure.NoKey)
        // Uses the pin check: a peer whose key no longer matches its pin fails with
        // RecipientKeyChanged and is added to the refused set.
        val keys = sealing(me()).peerKeys(link.session, link.client, accountId)
        link.client.grantScope(link.session, teamId, scopeId, accountId, sealRing(keys, ring))
        refreshUnlocked(link.session, link.client)
    }

    suspend fun revokeScope(teamId: String, scopeId: String, accountId: String) =
        op { RevokeScopeAction(it.client, it.session, teamId, scopeId, accountId, this)() }

    /** Shares vault record [kind]/[recordId] into a scope, sealed under the scope's newest key. */
    suspend fun shareRecord(ref: TeamScopeRef, kind: String, recordId: String) = op { link ->
        val ring = rings[ref] ?: throw TeamsFailureException(TeamsFailure.NoKey)
        val record = vault.get(kind, recordId) ?: throw TeamsFailureException(TeamsFailure.NotFound)
        // The newest epoch is chosen. The epoch travels with the record, so openRecord picks the
        // matching key from any member's ring.
        val epoch = ring.keys.max()
        val sealed = crypto.seal(ring.getValue(epoch), teamJson.encodeToString(VaultRecord.serializer(), record).encodeToByteArray())
        link.client.pushRecords(link.session, ref.teamId, ref.scopeId,
            listOf(RecordDto(record.id, record.kind, sealed.b64(), record.updatedAt, keyEpoch = epoch)))
        syncScope(link, ref)
    }

    suspend fun unshareRecord(ref: TeamScopeRef, recordId: String) = op { link ->
        val shared = spaces.record(ref, recordId) ?: throw TeamsFailureException(TeamsFailure.NotFound)
        // The deletion time is never earlier than the record's own updatedAt, even when this
        // device's clock is behind the writer's.
        val at = maxOf(System.currentTimeMillis(), shared.updatedAt)
        link.client.pushRecords(link.session, ref.teamId, ref.scopeId, listOf(RecordDto(recordId, shared.kind, "", at, deleted = true)))
        syncScope(link, ref)
    }

    /** The names of the team's shared records (label, name or title, else the id), by scope id and record id. */
    fun sharedRecordNames(teamId: String): Map<String, Map<String, String>> =
        spaces.records(teamId).mapValues { (_, records) -> records.associate { it.id to recordName(it) } }

    /** The team's activity (of one record when given), newest first; null, marked, when it can't be read. */
    suspend fun activity(teamId: String, recordId: String? = null, limit: Int = 50, offset: Int = 0): TeamActivityResponse? {
        val link = link() ?: return null.also { markError(TeamsFailure.NotConnected) }
        var answer: TeamActivityResponse? = null
        // On failure the error is marked and the null answer stands.
        failureOf { answer = link.client.activity(link.session, teamId, recordId, limit, offset) }?.let { markError(it) }
        return answer
    }

    /** Tells the teams [hostId] is shared with that a session to it opened, unless reports are off. */
    fun reportSessionOpened(hostId: String) {
        if (!reportEnabled()) return
        val link = link() ?: return
        // Only cached records are searched, so a team whose scopes were never pulled here is not
        // told.
        val teams = spaces.teamIds().filter { id -> spaces.records(id).values.any { list -> list.any { it.id == hostId } } }
        scope.launch {
            // Each team's report is wrapped on its own, so one failure doesn't stop the rest.
            // These failures are not marked.
            teams.forEach { failureOf { link.client.reportSession(link.session, it, TeamSessionEventRequest(hostId, "session")) } }
        }
    }

    fun setReportSessionsEnabled(enabled: () -> Boolean) {
        reportEnabled = enabled
    }

    /** The config shared in the first active team that has one, with that team; a failure when none does. */
    fun activeTeamConfig(): Result<Pair<TeamConfig, TeamUi>> = runCatching {
        // firstNotNullOf throws when no active, keyed team holds a config, and runCatching turns
        // that, like a decode error, into a failed Result. Teams are tried in list order.
        _teams.value.filter { it.status == TeamMemberStatus.ACTIVE && it.hasKey }.firstNotNullOf { team ->
            spaces.records(team.id).values.flatten().firstOrNull { it.kind == TeamConfig.KIND }
                ?.let { teamJson.decodeFromString(TeamConfig.serializer(), it.data) to team }
        }
    }

    /** Rereads teams, members, scopes and grants, and opens this account's key rings. Under the lock. */
    internal suspend fun refreshUnlocked(session: SyncSession, client: TeamClient) {
        // Throws VaultLocked when the data key can't be had.
        val me = me()
        // Keys are published only once per session object.
        if (published !== session) {
            client.publishKeys(session, me.keys)
            published = session
        }
        // Teams known locally through a ring or cached records but absent from the server's list
        // are forgotten, along with every ring and record of theirs.
        val listed = client.listTeams(session)
        (rings.keys.map { it.teamId } + spaces.teamIds()).toSet().filter { id -> listed.none { it.id == id } }
            .forEach(::forgetTeamLocally)
        _teams.value = listed.map { t ->
            val ring = keep(TeamScopeRef(t.id, TEAM_KEY), t.envelope?.let { openRing(me, it) })
            // The name falls back to the team id when the meta is missing or doesn't open.
            val name = t.meta?.let { openMeta(ring, it)?.decodeToString() } ?: t.id
            // Teams that are not active get no member or scope lookups.
            if (t.status != TeamMemberStatus.ACTIVE) return@map TeamUi(t.id, name, t.status, ring != null, t.role, t.keyEpoch)
            val scopes = client.listScopes(session, t.id).map { s ->
                val ref = TeamScopeRef(t.id, s.scopeId)
                val scopeRing = keep(ref, s.envelope?.let { openRing(me, it) })
                // Losing a scope's ring also drops its cached records, since they could no longer
                // be refreshed.
                if (scopeRing == null) spaces.forgetScope(t.id, s.scopeId)
                // This is one grants request per scope, on every refresh.
                val grants = client.scopeGrants(session, t.id, s.scopeId).mapTo(HashSet()) { it.accountId }
                TeamScopeUi(s.scopeId, s.meta?.let { openMeta(ring, it)?.decodeToString() } ?: s.scopeId, s.keyEpoch, scopeRing != null, grants)
            }
            TeamUi(t.id, name, t.status, ring != null, t.role, t.keyEpoch, client.members(session, t.id), scopes)
        }
    }

    /** [plain] sealed under team [teamId]'s key for a live share; null without the key. */
    internal fun sealForTeam(teamId: String, plain: ByteArray): String? = rings[TeamScopeRef(teamId, TEAM_KEY)]?.let { sealMeta(it, plain) }

    /** What [sealed] holds, opened under team [teamId]'s key ring; null when it doesn't open. */
    internal fun openForTeam(teamId: String, sealed: String): ByteArray? =
        runCatching { openMeta(rings[TeamScopeRef(teamId, TEAM_KEY)], sealed) }.getOrNull()

    internal fun markError(failure: TeamsFailure, unrotated: Int = 0) {
        _error.value = TeamsError(failure, unrotated)
    }

    internal fun forgetTeamLocally(teamId: String) {
        // This removes the team ring and every scope ring of the team.
        rings.keys.removeIf { it.teamId == teamId }
        spaces.forgetTeam(teamId)
        _teams.update { list -> list.filterNot { it.id == teamId } }
    }

    /** Pins the fingerprint the user confirmed for [accountId]; the failure, or null. */
    internal suspend fun confirmShown(accountId: String, verified: InvitePreview): TeamsFailure? {
        if (!vault.isUnlocked()) return TeamsFailure.VaultLocked
        return failureOf {
            // The fingerprint is stored as the record's data, which pinOf reads back as
            // Pin.Pinned.
            vault.put(PIN_KIND, accountId, verified.fingerprint)
            _refusedPeers.update { it - accountId }
        }
    }

    /**
     * One grants request is made per scope of the team.
     */
    internal suspend fun scopesHeldBy(session: SyncSession, client: TeamClient, teamId: String, accountId: String): List<String> =
        client.listScopes(session, teamId).map { it.scopeId }
            .filter { id -> client.scopeGrants(session, teamId, id).any { it.accountId == accountId } }

    /**
     * A missing server epoch counts as NotFound. Recipients and the commit come from the team-key
     * calls.
     */
    internal suspend fun rotateTeamKey(session: SyncSession, client: TeamClient, teamId: String): TeamsFailure? = rotate(session, client) { me ->
        RotationTarget(
            TeamScopeRef(teamId, TEAM_KEY), sealing(me),
            { s, c -> RotateTeamKeyEpoch(teamId)(s, c) ?: throw TeamsFailureException(TeamsFailure.NotFound) },
            { s, c -> RotateTeamKeyMembers(teamId)(s, c) },
            { s, c, epoch, wraps -> RotateTeamKeyRekey(teamId)(s, c, epoch, wraps) },
        )
    }

    internal suspend fun rotateScopeKey(session: SyncSession, client: TeamClient, ref: TeamScopeRef): TeamsFailure? = rotate(session, client) { me ->
        RotationTarget(
            ref, sealing(me),
            { s, c -> RotateScopeKeyEpoch(ref)(s, c) ?: throw TeamsFailureException(TeamsFailure.NotFound) },
            { s, c -> RotateScopeKeyGrants(ref)(s, c) },
            { s, c, epoch, wraps -> RotateScopeKeyRekey(ref)(s, c, epoch, wraps) },
        )
    }

    /**
     * Seals a fresh key at the next epoch, with every earlier one, to each recipient and commits it.
     * A recipient without a key, or whose key left its pin, is left out and named in the result.
     */
    private suspend fun rotate(session: SyncSession, client: TeamClient, targetFor: (AccountIdentity) -> RotationTarget): TeamsFailure? {
        // Collects, through moreSerious, the failures of recipients that were left out without
        // aborting.
        var leftOut: TeamsFailure? = null
        return failureOf {
            val target = targetFor(me())
            // The device must hold the key at the server's current epoch. Otherwise it fails with
            // NoKey rather than commit a ring that lacks that key.
            val ring = rings[target.ref] ?: throw TeamsFailureException(TeamsFailure.NoKey)
            val current = target.serverEpoch(session, client)
            if (current !in ring) throw TeamsFailureException(TeamsFailure.NoKey)
            // Every old key is kept and one is added. For example, ring {1,2} with server epoch 2
            // becomes {1,2,3}, so records sealed under 1 or 2 still open.
            val next = ring + (current + 1 to crypto.newKey())
            val wraps = LinkedHashMap<String, ByteArray>()
            // distinct ensures each account is sealed to only once.
            for (account in target.recipients(session, client).distinct()) {
                val failure = failureOf { wraps[account] = sealRing(target.sealing.peerKeys(session, client, account), next) }
                // Only a missing or changed recipient key is tolerated. Any other failure aborts
                // before the commit.
                if (failure != TeamsFailure.NoRecipientKey && failure != TeamsFailure.RecipientKeyChanged) failure?.let { throw TeamsFailureException(it) }
                leftOut = leftOut.moreSerious(failure)
            }
            // The local ring is replaced only after the commit returns, so a failed commit leaves
            // the old ring in use.
            target.commit(session, client, current + 1, wraps)
            rings[target.ref] = next
        } ?: leftOut
    }

    /** Seals to this account's own keys, or to a peer's published keys while they match its pin. */
    private fun sealing(me: AccountIdentity) = SealingIdentity(me) { s, c, account ->
        if (account == s.accountId) {
            // This account's own keys are used without a fetch or pin check.
            me.keys
        } else {
            val keys = c.fetchPublicKey(s, account) ?: throw TeamsFailureException(TeamsFailure.NoRecipientKey)
            // Any notice from pinNotice for the stored pin against the fetched fingerprint refuses
            // the peer.
            if (pinNotice(pinOf(account), accountKeyFingerprint(keys.sharing, keys.signing)) != null) {
                _refusedPeers.update { it + account }
                throw TeamsFailureException(TeamsFailure.RecipientKeyChanged)
            }
            keys
        }
    }

    private suspend fun syncTeamUnlocked(link: TeamLink, teamId: String) {
        // Only scopes with a key, as of the last refresh, are pulled. An unknown team pulls
        // nothing.
        _teams.value.firstOrNull { it.id == teamId }?.scopes?.filter { it.hasKey }?.forEach { syncScope(link, TeamScopeRef(teamId, it.id)) }
    }

    /** Pulls a scope's records since its cursor; one that doesn't open under the ring is skipped. */
    private suspend fun syncScope(link: TeamLink, ref: TeamScopeRef) {
        // Without a ring nothing is pulled and the cursor stays.
        val ring = rings[ref] ?: return
        val pulled = link.client.pullRecords(link.session, ref.teamId, ref.scopeId, spaces.cursor(ref))
        val (removed, kept) = pulled.records.partition { it.deleted }
        // Records that fail to open are dropped, yet the cursor still advances past them, so they
        // are not pulled again.
        spaces.take(ref, pulled.cursor, kept.mapNotNull { openRecord(ring, it) }, removed.map { it.id })
    }

    private fun openRecord(ring: Map<Long, ByteArray>, dto: RecordDto): VaultRecord? {
        // The key is picked by the record's epoch. An epoch missing from the ring yields null.
        val plain = ring[dto.keyEpoch]?.let { crypto.open(it, dto.payload.unb64()) } ?: return null
        // The opened record must carry the DTO's own kind and id; otherwise it is dropped.
        return runCatching { teamJson.decodeFromString(VaultRecord.serializer(), plain.decodeToString()) }.getOrNull()
            ?.takeIf { it.kind == dto.kind && it.id == dto.id }
    }

    /** Runs [block] under the lock with the live link; a failure is marked, not thrown. */
    private suspend fun op(block: suspend (TeamLink) -> Unit) {
        // The checks run in order: link, then vault, then the lock. Only the failure of block is
        // caught.
        val link = link() ?: return markError(TeamsFailure.NotConnected)
        if (!vault.isUnlocked()) return markError(TeamsFailure.VaultLocked)
        mutex.withLock { failureOf { block(link) }?.let { markError(it) } }
    }

    private fun link(): TeamLink? {
        // A missing session, client or cursor key each counts as not connected.
        val session = sync.session ?: return null
        val client = sync.client ?: return null
        return TeamLink(session, TeamClient(client), sync.cursorKey() ?: return null)
    }

    private fun identity(): AccountIdentity? =
        vault.dataKey()?.let { key -> AccountIdentity.fromDataKey(key).also { key.fill(0) } }

    private fun me(): AccountIdentity = identity() ?: throw TeamsFailureException(TeamsFailure.VaultLocked)

    private fun pinOf(accountId: String): Pin =
        runCatching { vault.get(PIN_KIND, accountId) }.getOrNull()?.let { Pin.Pinned(it.data) } ?: Pin.None

    /** Remembers [ring] under [ref], or forgets the ring there when it is null. */
    private fun keep(ref: TeamScopeRef, ring: Map<Long, ByteArray>?): Map<Long, ByteArray>? =
        ring?.also { rings[ref] = it } ?: null.also { rings.remove(ref) }

    /** A key ring as one line per epoch (`epoch:key`), sealed to [keys]. */
    private fun sealRing(keys: PeerKeys, ring: Map<Long, ByteArray>): ByteArray =
        sealTo(keys, ring.entries.joinToString("\n") { "${it.key}:${it.value.b64()}" }.encodeToByteArray())

    private fun openRing(me: AccountIdentity, envelope: String): Map<Long, ByteArray>? =
        me.open(envelope.unb64())?.decodeToString()?.lines()?.associate { it.substringBefore(':').toLong() to it.substringAfter(':').unb64() }

    /** [plain] (a name, a share frame) sealed under the ring's newest key, as `epoch:ciphertext`. */
    private fun sealMeta(ring: Map<Long, ByteArray>, plain: ByteArray): String {
        // For example, ring {1,2} seals under key 2 and returns "2:" followed by the base64
        // ciphertext.
        val epoch = ring.keys.max()
        return "$epoch:" + crypto.seal(ring.getValue(epoch), plain).b64()
    }

    private fun openMeta(ring: Map<Long, ByteArray>?, meta: String): ByteArray? =
        ring?.get(meta.substringBefore(':').toLongOrNull())?.let { crypto.open(it, meta.substringAfter(':').unb64()) }

    /**
     * The first 16 bytes of a fresh key, as hex.
     */
    private fun newId(): String = crypto.newKey().copyOf(16).toHex()
}

/** A record's label, name or title, else its id. */
internal fun recordName(record: VaultRecord): String = recordField(record, "label", "name", "title") ?: record.id

/** The first of [names] that [record]'s JSON holds. */
internal fun recordField(record: VaultRecord, vararg names: String): String? =
    runCatching { teamJson.parseToJsonElement(record.data) as JsonObject }.getOrNull()
        ?.let { json -> names.firstNotNullOfOrNull { json[it]?.jsonPrimitive?.content } }
