/*
 * Wraps the sync server's team, scope, activity and live-share endpoints. Every call goes through
 * SyncClient.request with the session. Each call encodes its body with syncJson and decodes the
 * answer text into a wire type. Path segments are URL-encoded, and byte arrays go out as base64. A
 * body that fails to decode becomes a SyncProtocolException.
 */
package app.garrinor.shared.team

import app.garrinor.shared.sync.SyncClient
import app.garrinor.shared.sync.SyncHttpException
import app.garrinor.shared.sync.SyncProtocolException
import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.sync.syncJson
import app.garrinor.shared.vault.b64
import app.garrinor.shared.vault.unb64
import app.garrinor.sync.wire.AccountKeyResponse
import app.garrinor.sync.wire.PublishKeyRequest
import app.garrinor.sync.wire.PullResponse
import app.garrinor.sync.wire.PushRequest
import app.garrinor.sync.wire.PushResponse
import app.garrinor.sync.wire.RecordDto
import app.garrinor.sync.wire.RekeyEnvelopeDto
import app.garrinor.sync.wire.ShareDto
import app.garrinor.sync.wire.ShareRelayDto
import app.garrinor.sync.wire.ShareStartRequest
import app.garrinor.sync.wire.SharesResponse
import app.garrinor.sync.wire.TeamActivityResponse
import app.garrinor.sync.wire.TeamCreateRequest
import app.garrinor.sync.wire.TeamInviteRequest
import app.garrinor.sync.wire.TeamMembersResponse
import app.garrinor.sync.wire.TeamRekeyRequest
import app.garrinor.sync.wire.TeamRoleChangeRequest
import app.garrinor.sync.wire.TeamScopeCreateRequest
import app.garrinor.sync.wire.TeamScopeDto
import app.garrinor.sync.wire.TeamScopeGrantDto
import app.garrinor.sync.wire.TeamScopeGrantRequest
import app.garrinor.sync.wire.TeamScopeGrantsResponse
import app.garrinor.sync.wire.TeamScopesResponse
import app.garrinor.sync.wire.TeamSessionEventRequest
import app.garrinor.sync.wire.TeamsResponse
import java.net.URLEncoder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer

/**
 * The team endpoints of the sync server, over [sync]'s signed-in requests. Keys, envelopes, names
 * and records travel sealed by the caller; failures throw as [SyncClient]'s do.
 */
class TeamClient(private val sync: SyncClient) {
    /** Publishes this account's public keys, so peers can seal to it. */
    suspend fun publishKeys(s: SyncSession, keys: PeerKeys) {
        // Both public keys go out base64-encoded.
        call("PUT", "/account/keys", s, PublishKeyRequest.serializer(), PublishKeyRequest(keys.sharing.b64(), keys.signing.b64()))
    }

    /** [accountId]'s published keys; null when it has none or doesn't exist. */
    suspend fun fetchPublicKey(s: SyncSession, accountId: String): PeerKeys? = try {
        get(AccountKeyResponse.serializer(), "/accounts/${enc(accountId)}/keys", s)
            .let { PeerKeys(it.publicKey.unb64(), it.signPublicKey.unb64()) }
    } catch (e: SyncHttpException) {
        // Only a 404 becomes null. Every other HTTP failure is rethrown.
        if (e.status == 404) null else throw e
    }

    suspend fun listTeams(s: SyncSession): List<TeamInfo> = get(TeamsResponse.serializer(), "/teams", s).teams.map {
        // Role and status are mapped from their wire strings. Envelope and meta are passed through
        // unchanged.
        TeamInfo(it.teamId, TeamRole.fromWire(it.role), TeamMemberStatus.fromWire(it.status), it.keyEpoch, it.envelope, it.meta)
    }

    suspend fun createTeam(s: SyncSession, teamId: String, envelope: ByteArray, meta: String) {
        // The envelope is base64-encoded. Meta is sent as the caller gave it.
        call("POST", "/teams", s, TeamCreateRequest.serializer(), TeamCreateRequest(teamId, envelope.b64(), meta))
    }

    suspend fun deleteTeam(s: SyncSession, teamId: String) {
        // Sends no body and ignores the answer text, like the other body-less calls here.
        sync.request("DELETE", team(teamId), null, s)
    }

    suspend fun members(s: SyncSession, teamId: String): List<TeamMember> =
        get(TeamMembersResponse.serializer(), team(teamId) + "/members", s).members.map {
            // Only role and status are mapped. The other fields are copied as the server sent
            // them.
            TeamMember(it.accountId, TeamRole.fromWire(it.role), TeamMemberStatus.fromWire(it.status), it.createdAt, it.lastSeenAt, it.devices)
        }

    suspend fun invite(s: SyncSession, teamId: String, accountId: String, envelope: ByteArray, role: TeamRole) {
        // The role goes out as its wire string.
        call("POST", team(teamId) + "/invites", s, TeamInviteRequest.serializer(), TeamInviteRequest(accountId, envelope.b64(), role.wire))
    }

    suspend fun accept(s: SyncSession, teamId: String) {
        // Accept and decline have no body. They differ only in the path.
        sync.request("POST", team(teamId) + "/accept", null, s)
    }

    suspend fun decline(s: SyncSession, teamId: String) {
        sync.request("POST", team(teamId) + "/decline", null, s)
    }

    suspend fun changeRole(s: SyncSession, teamId: String, accountId: String, role: TeamRole) {
        // The account id is encoded as its own path segment.
        call("PUT", team(teamId) + "/members/${enc(accountId)}/role", s, TeamRoleChangeRequest.serializer(), TeamRoleChangeRequest(role.wire))
    }

    /** Removes [accountId] from the team; the caller's own id means leaving it. */
    suspend fun removeMember(s: SyncSession, teamId: String, accountId: String) {
        // Sends no body and ignores the answer.
        sync.request("DELETE", team(teamId) + "/members/${enc(accountId)}", null, s)
    }

    /** Replaces the team key: [epoch] must be the current one plus one; one envelope per member. */
    suspend fun rekey(s: SyncSession, teamId: String, epoch: Long, envelopes: Map<String, ByteArray>) {
        // Each map entry becomes one account-and-envelope pair, in the map's iteration order.
        call("POST", team(teamId) + "/rekey", s, TeamRekeyRequest.serializer(), rekeyRequest(epoch, envelopes))
    }

    /**
     * Returns the wire DTOs as they are, with nothing mapped.
     */
    internal suspend fun listScopes(s: SyncSession, teamId: String): List<TeamScopeDto> =
        get(TeamScopesResponse.serializer(), team(teamId) + "/scopes", s).scopes

    suspend fun createScope(s: SyncSession, teamId: String, scopeId: String, envelope: ByteArray, meta: String) {
        // PUT to the scope's own path, with the envelope in base64.
        call("PUT", scope(teamId, scopeId), s, TeamScopeCreateRequest.serializer(), TeamScopeCreateRequest(envelope.b64(), meta))
    }

    suspend fun deleteScope(s: SyncSession, teamId: String, scopeId: String) {
        // Sends no body and ignores the answer.
        sync.request("DELETE", scope(teamId, scopeId), null, s)
    }

    /**
     * Returns the wire grant DTOs as they are.
     */
    suspend fun scopeGrants(s: SyncSession, teamId: String, scopeId: String): List<TeamScopeGrantDto> =
        get(TeamScopeGrantsResponse.serializer(), scope(teamId, scopeId) + "/grants", s).grants

    suspend fun grantScope(s: SyncSession, teamId: String, scopeId: String, accountId: String, envelope: ByteArray) {
        // The grantee's id goes in the body, not in the path.
        call("POST", scope(teamId, scopeId) + "/grants", s, TeamScopeGrantRequest.serializer(), TeamScopeGrantRequest(accountId, envelope.b64()))
    }

    suspend fun revokeScope(s: SyncSession, teamId: String, scopeId: String, accountId: String) {
        // The grantee's id is the last path segment, URL-encoded.
        sync.request("DELETE", scope(teamId, scopeId) + "/grants/${enc(accountId)}", null, s)
    }

    /** Replaces a scope key: [epoch] must be the current one plus one; one envelope per grantee. */
    suspend fun rekeyScope(s: SyncSession, teamId: String, scopeId: String, epoch: Long, envelopes: Map<String, ByteArray>) {
        // Builds the same request shape as the team rekey, sent to the scope's rekey path.
        call("POST", scope(teamId, scopeId) + "/rekey", s, TeamRekeyRequest.serializer(), rekeyRequest(epoch, envelopes))
    }

    /** Sends sealed records (or deletions) into a scope; returns the scope's cursor. */
    suspend fun pushRecords(s: SyncSession, teamId: String, scopeId: String, records: List<RecordDto>): Long =
        decode(PushResponse.serializer(), call("POST", scope(teamId, scopeId) + "/records", s, PushRequest.serializer(), PushRequest(records))).cursor

    /**
     * The cursor goes in the query as a plain decimal number. Pass 0, or whatever start the server
     * uses, to read from the beginning.
     */
    suspend fun pullRecords(s: SyncSession, teamId: String, scopeId: String, since: Long): PullResponse =
        get(PullResponse.serializer(), scope(teamId, scopeId) + "/records?since=$since", s)

    /**
     * The event is sent as the caller built it.
     */
    internal suspend fun reportSession(s: SyncSession, teamId: String, event: TeamSessionEventRequest) {
        call("POST", team(teamId) + "/events", s, TeamSessionEventRequest.serializer(), event)
    }

    /** The team's activity, newest first, optionally of one record. */
    suspend fun activity(s: SyncSession, teamId: String, recordId: String? = null, limit: Int = 50, offset: Int = 0): TeamActivityResponse =
        get(TeamActivityResponse.serializer(), team(teamId) + "/activity?limit=$limit&offset=$offset" +
            (recordId?.let { "&recordId=" + enc(it) } ?: ""), s)

    /** The team's live shares. */
    suspend fun shares(s: SyncSession, teamId: String): List<ShareDto> =
        get(SharesResponse.serializer(), team(teamId) + "/shares", s).shares

    /** Starts a live share whose name is sealed in [meta]. */
    suspend fun startShare(s: SyncSession, teamId: String, meta: String): ShareDto =
        decode(ShareDto.serializer(), call("POST", team(teamId) + "/shares", s, ShareStartRequest.serializer(), ShareStartRequest(meta)))

    /** Ends a live share: the server closes every stream of it. */
    suspend fun stopShare(s: SyncSession, teamId: String, shareId: String) {
        // Sends no body and ignores the answer.
        sync.request("DELETE", share(teamId, shareId), null, s)
    }

    /** Relays a sealed [frame]: the host's goes to every viewer, a viewer's to the host. */
    suspend fun sendShareFrame(s: SyncSession, teamId: String, shareId: String, frame: String) {
        // The frame string is wrapped as the body unchanged.
        call("POST", share(teamId, shareId) + "/frames", s, ShareRelayDto.serializer(), ShareRelayDto(frame))
    }

    /** The share's relay as the host or a viewer; a viewer watches while this is collected. */
    fun shareEvents(s: SyncSession, teamId: String, shareId: String): Flow<ShareRelayDto> =
        sync.events(share(teamId, shareId) + "/frames", s).map { decode(ShareRelayDto.serializer(), it) }

    /**
     * Encodes the body and returns the server's raw answer text.
     */
    private suspend fun <T> call(method: String, path: String, s: SyncSession, serializer: KSerializer<T>, body: T): String =
        sync.request(method, path, syncJson.encodeToString(serializer, body), s)

    /**
     * A GET with no body, decoded into the given type.
     */
    private suspend fun <T> get(serializer: KSerializer<T>, path: String, s: SyncSession): T =
        decode(serializer, sync.request("GET", path, null, s))

    /**
     * Serialization errors in kotlinx are IllegalArgumentExceptions, so this catch covers both
     * malformed JSON and missing fields.
     */
    private fun <T> decode(serializer: KSerializer<T>, text: String): T = try {
        syncJson.decodeFromString(serializer, text)
    } catch (e: IllegalArgumentException) {
        // The cause is kept for diagnosis.
        throw SyncProtocolException("unreadable answer", e)
    }

    /**
     * Envelopes are base64-encoded per account.
     */
    private fun rekeyRequest(epoch: Long, envelopes: Map<String, ByteArray>) =
        TeamRekeyRequest(epoch, envelopes.map { (account, envelope) -> RekeyEnvelopeDto(account, envelope.b64()) })

    /**
     * Every team path starts from this prefix, so team ids are always encoded.
     */
    private fun team(teamId: String) = "/teams/" + enc(teamId)

    /**
     * Nests an encoded scope id under the encoded team path.
     */
    private fun scope(teamId: String, scopeId: String) = team(teamId) + "/scopes/" + enc(scopeId)

    /**
     * Nests an encoded share id under the encoded team path.
     */
    private fun share(teamId: String, shareId: String) = team(teamId) + "/shares/" + enc(shareId)

    /**
     * Uses form encoding, so "a b/c" becomes "a+b%2Fc". A slash in an id stays inside one path
     * segment.
     */
    private fun enc(segment: String) = URLEncoder.encode(segment, Charsets.UTF_8)
}
