package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/** Trades a device's refresh token for a new access token. */
@Serializable
internal data class RefreshRequest(val refreshToken: String)
