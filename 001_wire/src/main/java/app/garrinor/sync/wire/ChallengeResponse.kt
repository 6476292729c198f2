package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/** The server's half of an SRP-6a challenge: the account's [salt] and its public value [b] (hex). */
@Serializable
internal data class ChallengeResponse(val salt: String, val b: String)
