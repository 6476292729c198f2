/*
 * Keeps the update-check settings as Compose state and derives from them the release to list and
 * the release to announce. Every change goes through update, which sets the state and then
 * persists it. The exception is clear, which changes memory only. At most one check runs at a
 * time: check cancels the job held in checking before it launches and stores a new one. A failed
 * fetch leaves the settings as they were, and cancellation still ends the job.
 */
package app.garrinor.ui.update

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.update.AvailableUpdate
import app.garrinor.shared.update.UpdateSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The update notice: what the last check found ([available], shown in About) and, until the user
 * dismisses that version, [notice] (shown in the status bar). Checks run in [scope] on [refresh] and
 * when checks are turned back on; with checks off nothing is fetched and nothing shows.
 *
 * @param stored the stored settings, carrying the release the last check found.
 * @param persist keeps changed settings.
 * @param fetch one check: the newer release, or null when there is none.
 * @param reloadSettings reads the stored settings again (they may only be readable after an unlock).
 */
@Stable
class UpdateNoticeController(
    stored: UpdateSettings,
    private val persist: (UpdateSettings) -> Unit,
    private val fetch: suspend () -> AvailableUpdate?,
    private val scope: CoroutineScope,
    private val reloadSettings: () -> UpdateSettings,
) {
    /**
     * This is Compose state, so composables that read available or notice recompose whenever it is
     * replaced.
     */
    var settings: UpdateSettings by mutableStateOf(stored)
        private set

    /**
     * The job launched most recently. A new check, turning checks off, clear and dispose all
     * cancel it.
     */
    private var checking: Job? = null

    /** The newer release the last check found, while checks are on. */
    val available: AvailableUpdate? get() = settings.lastAvailable?.takeIf { settings.checkForUpdates }

    /** [available] unless the user dismissed its notice. */
    val notice: AvailableUpdate? get() = available?.takeIf { it.versionLabel != settings.dismissedVersion }

    /** Re-reads the stored settings and, with checks on, checks again. */
    fun refresh(): Job? {
        // Reloading first means check tests checkForUpdates against the freshly read settings
        // rather than the old ones.
        settings = reloadSettings()
        return check()
    }

    /** Hides the notice of the current release; a newer one shows again. */
    fun dismiss() {
        // Returns without change when checks are off or nothing was found. Only the label is
        // stored, so a release with a different label shows again.
        val shown = available ?: return
        update(settings.copy(dismissedVersion = shown.versionLabel))
    }

    fun setCheckForUpdates(enabled: Boolean) {
        update(settings.copy(checkForUpdates = enabled))
        // Turning checks off cancels the running check, and available already hides any stored
        // release.
        if (enabled) check() else checking?.cancel()
    }

    /** Forgets what the last check found, for this run only. */
    fun clear() {
        checking?.cancel()
        // This is not persisted, so the stored settings keep the release and the next refresh
        // reloads it.
        settings = settings.copy(lastAvailable = null)
    }

    fun dispose() {
        checking?.cancel()
    }

    private fun check(): Job? {
        if (!settings.checkForUpdates) return null
        checking?.cancel()
        return scope.launch {
            val found = try {
                fetch()
            } catch (e: CancellationException) {
                // Rethrown so the Exception branch below cannot swallow a cancellation and let the
                // job carry on.
                throw e
            } catch (e: Exception) {
                // An unreachable feed leaves the last finding as it was.
                return@launch
            }
            // Compares against the settings as they are when the fetch returns. An equal result
            // causes no write and no persist.
            if (found != settings.lastAvailable) update(settings.copy(lastAvailable = found))
        }.also { checking = it }
    }

    private fun update(next: UpdateSettings) {
        // The in-memory state changes before persist runs, even if persisting then throws.
        settings = next
        persist(next)
    }
}
