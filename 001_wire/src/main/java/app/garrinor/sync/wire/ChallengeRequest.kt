/*
 * Carries only an account ID as a kotlinx-serializable data class.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class ChallengeRequest(val accountId: String)
