/*
 * Serializable request body wrapping a list of RecordDto values, which may be empty.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class PushRequest(
    val records: List<RecordDto>,
)
