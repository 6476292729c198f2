package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * One event of a share's relay: a [frame] sealed under the team key, sent by [from] (set by the
 * server), or the server's own list of the accounts now [viewers] (sent to the host only).
 */
@Serializable
data class ShareRelayDto(
    val frame: String? = null,
    val from: String? = null,
    val viewers: List<String>? = null,
)
