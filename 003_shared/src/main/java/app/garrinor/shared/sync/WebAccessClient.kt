/*
 * Declares the server calls that turn the account's separate web-page password on or off.
 */
package app.garrinor.shared.sync

/** The account's web access: a password of its own for signing in to the server's web page. */
interface WebAccessClient {
    suspend fun webAccessEnabled(s: SyncSession): Boolean

    suspend fun setWebPassword(s: SyncSession, password: CharArray)

    suspend fun clearWebPassword(s: SyncSession)
}
