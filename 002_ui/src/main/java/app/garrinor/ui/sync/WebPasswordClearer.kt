package app.garrinor.ui.sync

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.sync.WebAccessClient

/** Clears the web password for the session. */
class WebPasswordClearer {
    /**
     * Holds no state: the client and session are supplied on each call.
     */
    suspend operator fun invoke(
        client: WebAccessClient,
        session: SyncSession,
    ) { client.clearWebPassword(session) }
}
