package app.garrinor.ui.update

import app.garrinor.shared.update.CURRENT_VERSION
import app.garrinor.shared.update.R2ReleaseClient
import app.garrinor.shared.update.UpdateChecker
import app.garrinor.shared.update.UpdateSettingsStore
import app.garrinor.shared.vault.Vault
import kotlinx.coroutines.CoroutineScope

/**
 * Build the [UpdateNoticeController] for the given vault.
 *
 * Update settings are persisted through an [UpdateSettingsStore] over the
 * vault; releases are fetched via [R2ReleaseClient.fetchOnce] and compared
 * against the current version by an [UpdateChecker].
 */
fun updateNoticeController(
    vault: Vault,
    scope: CoroutineScope,
): UpdateNoticeController {
    val store = UpdateSettingsStore(vault)
    // Each check() call goes through fetchOnce.
    val checker = UpdateChecker(CURRENT_VERSION) { R2ReleaseClient.fetchOnce() }
    // The same store supplies the initial settings, receives persisted values and is re-read
    // by reloadSettings.
    return UpdateNoticeController(
        stored = store.load(),
        persist = { store.save(it) },
        fetch = { checker.check() },
        scope = scope,
        reloadSettings = { store.load() },
    )
}
