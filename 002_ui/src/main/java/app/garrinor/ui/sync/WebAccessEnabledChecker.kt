package app.garrinor.ui.sync

import app.garrinor.shared.sync.SyncSession
import app.garrinor.shared.sync.WebAccessClient

/** Whether web access is enabled for the session. */
class WebAccessEnabledChecker {
    suspend operator fun invoke(
        client: WebAccessClient,
        session: SyncSession,
    ): Boolean = client.webAccessEnabled(session)
}
