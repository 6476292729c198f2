package app.garrinor.shared.ai

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.getAs
import app.garrinor.shared.vault.putAs
import kotlinx.serialization.Serializable

/**
 * The assistant's settings: whether it is [enabled], the [provider], the bring-your-own-key
 * endpoint ([baseUrl], [apiKey], [model]), the [favorites] of its model list and the on-device
 * [localModel].
 */
@Serializable
data class AiSettings(
    val enabled: Boolean = false,
    val provider: AiProviderKind = AiProviderKind.BYOK,
    val baseUrl: String = "",
    val apiKey: String = "",
    val model: String = "",
    val favorites: Set<String> = emptySet(),
    val localModel: String = "",
)

/** Keeps the [AiSettings], key included, as one vault record. */
class AiSettingsStore(private val vault: Vault) {
    /** The saved settings; the defaults while the vault is locked or nothing is saved. */
    fun load(): AiSettings =
        if (vault.isUnlocked()) vault.getAs<AiSettings>(KIND, ID) ?: AiSettings() else AiSettings()

    fun save(settings: AiSettings) {
        vault.putAs(KIND, ID, settings)
    }

    companion object {
        const val KIND = "ai-settings"
        private const val ID = "settings"
    }
}
