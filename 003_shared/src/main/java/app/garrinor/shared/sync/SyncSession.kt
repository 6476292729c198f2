/*
 * Holds one signed-in device's identity and tokens. Only the access token can change.
 */
package app.garrinor.shared.sync

/**
 * A signed-in device on a sync server: the account and device it speaks for and the tokens the
 * server issued. [accessToken] is renewed from [refreshToken] when the server turns it down.
 */
class SyncSession(
    val serverUrl: String,
    val accountId: String,
    val deviceId: String,
    accessToken: String,
    val refreshToken: String,
) {
    /**
     * Volatile, so a token renewed on one thread is seen by requests on others.
     */
    @Volatile
    var accessToken: String = accessToken
        /**
         * Only code in this module can replace the token.
         */
        internal set
}
