/*
 * Serializable holder for one string field named wrappedDataKey, with no defaults.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class KeysResponse(val wrappedDataKey: String)
