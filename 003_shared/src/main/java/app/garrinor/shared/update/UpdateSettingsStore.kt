/*
 * Persists the update notice's settings as the single vault record settings/updates, through getAs
 * and putAs. It falls back to defaults whenever the vault is locked or the record is missing.
 */
package app.garrinor.shared.update

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.getAs
import app.garrinor.shared.vault.putAs
import kotlinx.serialization.Serializable

/**
 * The update notice's settings: whether to check at all, the newest release the last check found
 * ([lastAvailable], null when none was newer) and the version whose notice was dismissed.
 */
@Serializable
data class UpdateSettings(
    val checkForUpdates: Boolean = true,
    val lastAvailable: AvailableUpdate? = null,
    val dismissedVersion: String? = null,
)

/**
 * Keeps [UpdateSettings] as one record in the [vault], so they are only read once it is open. While
 * it is locked [load] gives the defaults and [save] keeps nothing.
 */
class UpdateSettingsStore(private val vault: Vault) {
    fun load(): UpdateSettings =
        if (vault.isUnlocked()) vault.getAs<UpdateSettings>(KIND, ID) ?: UpdateSettings() else UpdateSettings()

    fun save(settings: UpdateSettings) {
        // A save while locked is dropped without any error.
        if (vault.isUnlocked()) vault.putAs(KIND, ID, settings)
    }

    private companion object {
        /**
         * Changing KIND or ID leaves the earlier settings unread.
         */
        const val KIND = "settings"
        const val ID = "updates"
    }
}
