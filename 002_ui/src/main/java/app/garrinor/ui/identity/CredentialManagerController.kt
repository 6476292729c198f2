package app.garrinor.ui.identity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.getAs
import app.garrinor.shared.vault.listAs
import app.garrinor.shared.vault.putAs
import java.util.UUID

/** The vault's saved credentials as the UI sees them: the list, lookups, and saving a draft. */
class CredentialManagerController(
    private val vault: Vault,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    /** Sorted by label; empty until [reload] runs on an unlocked vault. */
    var credentials: List<Credential> by mutableStateOf(emptyList())
        private set

    /** Re-reads the list from the vault; a locked vault gives an empty list. */
    fun reload() {
        credentials = if (vault.isUnlocked()) vault.listAs<Credential>(Credential.KIND).sortedBy { it.label.lowercase() } else emptyList()
    }

    fun find(id: String?): Credential? = id?.let { wanted -> credentials.firstOrNull { it.id == wanted } }

    /** The credential [id] as the vault holds it right now, for a connection about to start. */
    fun useForConnect(id: String?): Credential? =
        id?.takeIf { vault.isUnlocked() }?.let { vault.getAs<Credential>(Credential.KIND, it) }

    /** Stores [draft] under its id, or a new one, keeping the folder of an edited credential; returns the id. */
    fun save(draft: CredentialDraft): String {
        val id = draft.id ?: newId()
        vault.putAs(Credential.KIND, id, Credential(id, draft.label, draft.toSecret(), find(id)?.group))
        reload()
        return id
    }
}
