package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/** The account's newest record sequence number after a push. */
@Serializable
internal data class PushResponse(val cursor: Long)
