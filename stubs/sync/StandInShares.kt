// Part of the stand-in sync server (see SyncStandInServer.kt): live session shares. It lists a
// team's shares and relays their frames, sealed under the team key it never holds: the host's go to
// every viewer, a viewer's to the host with the sender's account, and the host hears who watches.
// Shares live in memory only; one ends when its host stops it or its host's relay stream closes.
package app.garrinor.stubs.sync

import app.garrinor.sync.wire.ShareDto
import app.garrinor.sync.wire.ShareRelayDto
import app.garrinor.sync.wire.ShareStartRequest
import app.garrinor.sync.wire.SharesResponse
import app.garrinor.sync.wire.SignalDto
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

private const val RELAY_PING_S = 15L
private const val END = "\u0000end"

/** One open relay stream: its caller and the events waiting to go out on it. */
internal class RelayStream(val caller: Caller, val queue: LinkedBlockingQueue<String> = LinkedBlockingQueue())

internal class LiveShare(val teamId: String, val shareId: String, val host: Caller, val meta: String, val startedAt: Long) {
    val hostStreams = CopyOnWriteArrayList<RelayStream>()
    val viewers = CopyOnWriteArrayList<RelayStream>()

    fun viewerAccounts(): List<String> = viewers.map { it.caller.accountId }.distinct()

    fun dto() = ShareDto(shareId, host.accountId, meta, startedAt, viewerAccounts().size)
}

internal fun SyncStandInServer.shareRoutes() = with(router) {
    route("GET", "/v1/teams/{teamId}/shares") { call ->
        val teamId = member(call)
        ok(SharesResponse.serializer(), SharesResponse(shares.values.filter { it.teamId == teamId }.map { it.dto() }))
    }

    route("POST", "/v1/teams/{teamId}/shares") { call ->
        val req = call.read(ShareStartRequest.serializer())
        val share = LiveShare(member(call), UUID.randomUUID().toString(), call.who, req.meta, now())
        shares[share.shareId] = share
        sharesChanged(share, call.who)
        ok(ShareDto.serializer(), share.dto(), 201)
    }

    route("DELETE", "/v1/teams/{teamId}/shares/{shareId}") { call ->
        val share = share(call)
        if (share.host.accountId != call.who.accountId) throw Refused(403, "only the host ends a share")
        end(share, call.who)
        noContent()
    }

    route("POST", "/v1/teams/{teamId}/shares/{shareId}/frames") { call ->
        val frame = call.read(ShareRelayDto.serializer()).frame ?: throw Refused(400, "no frame")
        val share = share(call)
        val event = relayEvent(ShareRelayDto(frame, from = call.who.accountId))
        (if (call.who == share.host) share.viewers else share.hostStreams).forEach { it.queue.offer(event) }
        noContent()
    }

    route("GET", "/v1/teams/{teamId}/shares/{shareId}/frames") { call ->
        val share = share(call)
        val stream = RelayStream(call.who)
        val hosting = call.who == share.host
        (if (hosting) share.hostStreams else share.viewers) += stream
        viewersChanged(share)
        Reply.Stream { out ->
            try {
                out.write(": open\n\n".encodeToByteArray())
                out.flush()
                while (true) {
                    val event = stream.queue.poll(RELAY_PING_S, TimeUnit.SECONDS) ?: ": ping"
                    if (event == END) break
                    out.write("$event\n\n".encodeToByteArray())
                    out.flush()
                }
            } finally {
                if (hosting) {
                    share.hostStreams -= stream
                    if (share.hostStreams.isEmpty()) end(share, call.who)
                } else {
                    share.viewers -= stream
                    viewersChanged(share)
                }
            }
        }
    }
}

/** The caller's team id; the caller must be an active member. */
private fun SyncStandInServer.member(call: Call): String = store.locked { team(call).also { active(it, call) }.teamId }

private fun SyncStandInServer.share(call: Call): LiveShare {
    val teamId = member(call)
    return shares[call.params.getValue("shareId")]?.takeIf { it.teamId == teamId } ?: throw Refused(404, "no such share")
}

/** Closes every stream of [share] and tells the team it is gone. */
private fun SyncStandInServer.end(share: LiveShare, by: Caller) {
    if (shares.remove(share.shareId) == null) return
    (share.viewers + share.hostStreams).forEach { it.queue.offer(END) }
    sharesChanged(share, by)
}

private fun SyncStandInServer.sharesChanged(share: LiveShare, by: Caller) {
    val members = store.locked { teams[share.teamId]?.members?.keys?.toList() }.orEmpty()
    signal(members, by, SignalDto("shares", teamId = share.teamId))
}

private fun viewersChanged(share: LiveShare) {
    val event = relayEvent(ShareRelayDto(viewers = share.viewerAccounts()))
    share.hostStreams.forEach { it.queue.offer(event) }
}

private fun relayEvent(dto: ShareRelayDto) = "data: " + standInJson.encodeToString(ShareRelayDto.serializer(), dto)
