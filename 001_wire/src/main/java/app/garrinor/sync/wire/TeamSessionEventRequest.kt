/*
 * Serializable event payload carrying a record id, an event kind and an optional duration in
 * seconds.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class TeamSessionEventRequest(
    val recordId: String,
    val kind: String,
    val durationSec: Long? = null,
)
