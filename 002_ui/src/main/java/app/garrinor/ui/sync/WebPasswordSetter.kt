package app.garrinor.ui.sync

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.sync.WebAccessClient

/** Sets the web password for the session. */
class WebPasswordSetter(
    private val password: CharArray,
) {
    /**
     * Every call sends the same held array, and nothing here clears it.
     */
    suspend operator fun invoke(
        client: WebAccessClient,
        session: SyncSession,
    ) { client.setWebPassword(session, password) }
}
