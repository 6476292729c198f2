package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/** A fresh access token; the refresh token stays as it was. */
@Serializable
internal data class TokenResponse(val accessToken: String)
