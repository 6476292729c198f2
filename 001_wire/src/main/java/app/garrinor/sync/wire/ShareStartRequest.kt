package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/** Starts a live share in a team: [meta] is the session's name, sealed under the team key. */
@Serializable
data class ShareStartRequest(val meta: String)
