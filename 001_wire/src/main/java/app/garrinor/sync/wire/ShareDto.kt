/*
 * Serializable share record; no field has a default, so decoding needs all five keys present.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class ShareDto(
    val shareId: String,
    val hostAccountId: String,
    val meta: String,
    val startedAt: Long,
    val viewers: Int,
)
