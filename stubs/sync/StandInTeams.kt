// Part of the stand-in sync server (see SyncStandInServer.kt): the team endpoints. It keeps
// rosters, roles, invites, scopes with their grants, sealed team and scope keys (one envelope per
// member or grantee, replaced whole by an epoch-checked rekey), sealed scope records and session
// activity. Owners and admins manage; a role may only assign or change roles below its own.
package app.garrinor.stubs.sync

import app.garrinor.shared.team.TeamMemberStatus
import app.garrinor.shared.team.TeamRole
import app.garrinor.sync.wire.AccountKeyResponse
import app.garrinor.sync.wire.PublishKeyRequest
import app.garrinor.sync.wire.PullResponse
import app.garrinor.sync.wire.PushRequest
import app.garrinor.sync.wire.PushResponse
import app.garrinor.sync.wire.RecordDto
import app.garrinor.sync.wire.SignalDto
import app.garrinor.sync.wire.TeamActivityDto
import app.garrinor.sync.wire.TeamActivityResponse
import app.garrinor.sync.wire.TeamCreateRequest
import app.garrinor.sync.wire.TeamDto
import app.garrinor.sync.wire.TeamInviteRequest
import app.garrinor.sync.wire.TeamMemberDto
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

private val ACTIVE = TeamMemberStatus.ACTIVE.wire
private val INVITED = TeamMemberStatus.INVITED.wire

internal fun SyncStandInServer.teamRoutes() = with(router) {
    route("PUT", "/v1/account/keys") { call ->
        val req = call.read(PublishKeyRequest.serializer())
        store.locked(write = true) {
            val account = accounts[call.who.accountId] ?: throw Refused(401, "no such account")
            account.publicKey = req.publicKey
            account.signPublicKey = req.signPublicKey
        }
        noContent()
    }

    route("GET", "/v1/accounts/{accountId}/keys") { call ->
        val id = call.params.getValue("accountId")
        val account = store.locked { accounts[id] }?.takeIf { it.publicKey != null } ?: throw Refused(404, "no published key")
        ok(AccountKeyResponse.serializer(), AccountKeyResponse(id, account.publicKey!!, account.signPublicKey!!))
    }

    route("GET", "/v1/teams") { call ->
        val teams = store.locked {
            teams.values.mapNotNull { t ->
                val m = t.members[call.who.accountId] ?: return@mapNotNull null
                TeamDto(t.teamId, m.role, m.status, t.keyEpoch, t.createdAt, m.envelope.takeIf { m.status == ACTIVE }, t.meta)
            }
        }
        ok(TeamsResponse.serializer(), TeamsResponse(teams))
    }

    route("POST", "/v1/teams") { call ->
        val req = call.read(TeamCreateRequest.serializer())
        if (req.teamId.isBlank() || req.envelope == null) throw Refused(400, "a team needs an id and the creator's key")
        store.locked(write = true) {
            if (req.teamId in teams) throw Refused(409, "team exists")
            teams[req.teamId] = StoredTeam(req.teamId, now(), req.meta).apply {
                members[call.who.accountId] = StoredMember(TeamRole.OWNER.wire, ACTIVE, now(), req.envelope)
            }
        }
        Reply.Body(201)
    }

    route("DELETE", "/v1/teams/{teamId}") { call ->
        val gone = store.locked(write = true) {
            val t = team(call)
            if (active(t, call) != TeamRole.OWNER) throw Refused(403, "only an owner deletes the team")
            teams.remove(t.teamId)
            t.members.keys.toList()
        }
        signal(gone, call.who, SignalDto("membership"))
        noContent()
    }

    route("GET", "/v1/teams/{teamId}/members") { call ->
        val members = store.locked {
            val t = team(call).also { active(it, call) }
            t.members.map { (id, m) -> TeamMemberDto(id, m.role, m.status, m.createdAt, m.lastSeenAt) }
        }
        ok(TeamMembersResponse.serializer(), TeamMembersResponse(members))
    }

    route("POST", "/v1/teams/{teamId}/invites") { call ->
        val req = call.read(TeamInviteRequest.serializer())
        val teamId = store.locked(write = true) {
            val t = team(call)
            if (!(manager(t, call) < TeamRole.fromWire(req.role))) throw Refused(403, "that role is above yours")
            if (req.accountId !in accounts) throw Refused(404, "no such account")
            if (req.accountId in t.members) throw Refused(409, "already a member")
            t.members[req.accountId] = StoredMember(TeamRole.fromWire(req.role).wire, INVITED, now(), req.envelope)
            t.teamId
        }
        changed(call, teamId, req.accountId)
        Reply.Body(201)
    }

    route("POST", "/v1/teams/{teamId}/accept") { call ->
        answerInvite(call, accept = true)
    }

    route("POST", "/v1/teams/{teamId}/decline") { call ->
        answerInvite(call, accept = false)
    }

    route("PUT", "/v1/teams/{teamId}/members/{accountId}/role") { call ->
        val role = TeamRole.fromWire(call.read(TeamRoleChangeRequest.serializer()).role)
        val target = call.params.getValue("accountId")
        val teamId = store.locked(write = true) {
            val t = team(call)
            val mine = manager(t, call)
            val member = t.members[target] ?: throw Refused(404, "no such member")
            if (!(mine < TeamRole.fromWire(member.role) && mine < role)) throw Refused(403, "that role is above yours")
            member.role = role.wire
            t.teamId
        }
        changed(call, teamId, target)
        noContent()
    }

    route("DELETE", "/v1/teams/{teamId}/members/{accountId}") { call ->
        val target = call.params.getValue("accountId")
        val teamId = store.locked(write = true) {
            val t = team(call)
            val member = t.members[target] ?: throw Refused(404, "no such member")
            if (target == call.who.accountId) {
                if (member.role == TeamRole.OWNER.wire) throw Refused(409, "an owner deletes the team instead")
            } else if (!(manager(t, call) < TeamRole.fromWire(member.role))) {
                throw Refused(403, "that member is above you")
            }
            t.members.remove(target)
            t.scopes.values.forEach { it.grants.remove(target) }
            t.teamId
        }
        changed(call, teamId, target)
        noContent()
    }

    route("POST", "/v1/teams/{teamId}/rekey") { call ->
        val req = call.read(TeamRekeyRequest.serializer())
        val teamId = store.locked(write = true) {
            val t = team(call).also { manager(it, call) }
            if (req.newEpoch != t.keyEpoch + 1) throw Refused(409, "epoch is ${t.keyEpoch}")
            val envelopes = req.envelopes.associate { it.accountId to it.envelope }
            t.members.forEach { (id, m) -> m.envelope = envelopes[id] }
            t.keyEpoch = req.newEpoch
            t.teamId
        }
        changed(call, teamId)
        noContent()
    }

    route("GET", "/v1/teams/{teamId}/scopes") { call ->
        val scopes = store.locked {
            val t = team(call).also { active(it, call) }
            t.scopes.map { (id, s) -> TeamScopeDto(id, s.keyEpoch, s.createdAt, s.grants[call.who.accountId]?.envelope, s.meta) }
        }
        ok(TeamScopesResponse.serializer(), TeamScopesResponse(scopes))
    }

    route("PUT", "/v1/teams/{teamId}/scopes/{scopeId}") { call ->
        val req = call.read(TeamScopeCreateRequest.serializer())
        val teamId = store.locked(write = true) {
            val t = team(call).also { manager(it, call) }
            val id = call.params.getValue("scopeId")
            if (id in t.scopes) throw Refused(409, "scope exists")
            t.scopes[id] = StoredScope(now(), req.meta).apply { grants[call.who.accountId] = StoredGrant(req.envelope, now()) }
            t.teamId
        }
        changed(call, teamId)
        Reply.Body(201)
    }

    route("DELETE", "/v1/teams/{teamId}/scopes/{scopeId}") { call ->
        val teamId = store.locked(write = true) {
            val t = team(call).also { manager(it, call) }
            t.scopes.remove(call.params.getValue("scopeId")) ?: throw Refused(404, "no such scope")
            t.teamId
        }
        changed(call, teamId)
        noContent()
    }

    route("GET", "/v1/teams/{teamId}/scopes/{scopeId}/grants") { call ->
        val grants = store.locked {
            val t = team(call).also { active(it, call) }
            scope(t, call).grants.map { (id, g) -> TeamScopeGrantDto(id, g.createdAt) }
        }
        ok(TeamScopeGrantsResponse.serializer(), TeamScopeGrantsResponse(grants))
    }

    route("POST", "/v1/teams/{teamId}/scopes/{scopeId}/grants") { call ->
        val req = call.read(TeamScopeGrantRequest.serializer())
        val teamId = store.locked(write = true) {
            val t = team(call).also { manager(it, call) }
            if (req.accountId !in t.members) throw Refused(404, "no such member")
            scope(t, call).grants[req.accountId] = StoredGrant(req.envelope, now())
            t.teamId
        }
        changed(call, teamId, req.accountId)
        Reply.Body(201)
    }

    route("DELETE", "/v1/teams/{teamId}/scopes/{scopeId}/grants/{accountId}") { call ->
        val target = call.params.getValue("accountId")
        val teamId = store.locked(write = true) {
            val t = team(call)
            if (target != call.who.accountId) manager(t, call) else active(t, call)
            scope(t, call).grants.remove(target) ?: throw Refused(404, "no such grant")
            t.teamId
        }
        changed(call, teamId, target)
        noContent()
    }

    route("POST", "/v1/teams/{teamId}/scopes/{scopeId}/rekey") { call ->
        val req = call.read(TeamRekeyRequest.serializer())
        val teamId = store.locked(write = true) {
            val t = team(call).also { manager(it, call) }
            val s = scope(t, call)
            if (req.newEpoch != s.keyEpoch + 1) throw Refused(409, "epoch is ${s.keyEpoch}")
            val envelopes = req.envelopes.associate { it.accountId to it.envelope }
            s.grants.forEach { (id, g) -> g.envelope = envelopes[id] }
            s.keyEpoch = req.newEpoch
            t.teamId
        }
        changed(call, teamId)
        noContent()
    }

    route("POST", "/v1/teams/{teamId}/scopes/{scopeId}/records") { call ->
        val req = call.read(PushRequest.serializer())
        val (teamId, cursor) = store.locked(write = true) {
            val t = team(call)
            if (active(t, call) == TeamRole.VIEWER) throw Refused(403, "viewers don't share")
            val s = granted(t, call)
            for (r in req.records) {
                val key = "${r.kind}/${r.id}"
                if ((s.records[key]?.updatedAt ?: Long.MIN_VALUE) > r.updatedAt) continue
                s.cursor++
                s.records[key] = StoredRecord(r.id, r.kind, r.payload, r.updatedAt, r.deleted, s.cursor, call.who.deviceId, r.keyEpoch)
            }
            t.teamId to s.cursor
        }
        changed(call, teamId)
        ok(PushResponse.serializer(), PushResponse(cursor))
    }

    route("GET", "/v1/teams/{teamId}/scopes/{scopeId}/records") { call ->
        val since = call.query["since"]?.toLongOrNull() ?: 0
        val answer = store.locked {
            val s = granted(team(call), call)
            PullResponse(
                s.records.values.filter { it.seq > since }.sortedBy { it.seq }.map {
                    RecordDto(it.id, it.kind, it.payload, it.updatedAt, it.deleted, it.seq, it.deviceId, it.keyEpoch)
                },
                s.cursor,
            )
        }
        ok(PullResponse.serializer(), answer)
    }

    route("POST", "/v1/teams/{teamId}/events") { call ->
        val req = call.read(TeamSessionEventRequest.serializer())
        store.locked(write = true) {
            val t = team(call).also { active(it, call) }
            t.activity += TeamActivityDto(call.who.accountId, req.recordId, req.kind, now(), req.durationSec)
        }
        Reply.Body(201)
    }

    route("GET", "/v1/teams/{teamId}/activity") { call ->
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 50
        val offset = call.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val answer = store.locked {
            val t = team(call).also { active(it, call) }
            val rows = t.activity.filter { r -> call.query["recordId"]?.let { it == r.recordId } ?: true }.asReversed()
            TeamActivityResponse(rows.drop(offset).take(limit), rows.size.toLong())
        }
        ok(TeamActivityResponse.serializer(), answer)
    }
}

private fun SyncStandInServer.answerInvite(call: Call, accept: Boolean): Reply {
    val teamId = store.locked(write = true) {
        val t = team(call)
        val m = t.members[call.who.accountId]?.takeIf { it.status == INVITED } ?: throw Refused(404, "no invite")
        if (accept) m.status = ACTIVE else t.members.remove(call.who.accountId)
        t.teamId
    }
    changed(call, teamId)
    return noContent()
}

/** Tells the team's members (and [touched], a member added or dropped) that the team changed. */
private fun SyncStandInServer.changed(call: Call, teamId: String, touched: String? = null) {
    val members = store.locked { teams[teamId]?.members?.keys?.toList() }.orEmpty()
    signal(members, call.who, SignalDto("team", teamId = teamId))
    touched?.let { signal(listOf(it), call.who, SignalDto("membership")) }
}

internal fun StandInState.team(call: Call): StoredTeam =
    teams[call.params.getValue("teamId")]?.takeIf { call.who.accountId in it.members } ?: throw Refused(404, "no such team")

/** The caller's role; it must be an active member. */
internal fun SyncStandInServer.active(t: StoredTeam, call: Call): TeamRole {
    val m = t.members.getValue(call.who.accountId)
    if (m.status != ACTIVE) throw Refused(403, "accept the invite first")
    m.lastSeenAt = now()
    return TeamRole.fromWire(m.role)
}

/** The caller's role; it must be an owner or admin. */
private fun SyncStandInServer.manager(t: StoredTeam, call: Call): TeamRole =
    active(t, call).also { if (!it.manages) throw Refused(403, "only owners and admins manage the team") }

private fun scope(t: StoredTeam, call: Call): StoredScope =
    t.scopes[call.params.getValue("scopeId")] ?: throw Refused(404, "no such scope")

/** The scope, for an active caller that holds a grant on it. */
private fun SyncStandInServer.granted(t: StoredTeam, call: Call): StoredScope {
    active(t, call)
    return scope(t, call).also { if (call.who.accountId !in it.grants) throw Refused(403, "no grant on this scope") }
}
