/*
 * Wraps share records under a required "shares" key; an empty list decodes fine.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class SharesResponse(
    val shares: List<ShareDto>,
)
