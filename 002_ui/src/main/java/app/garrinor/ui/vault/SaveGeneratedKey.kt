package app.garrinor.ui.vault

import app.garrinor.shared.vault.SshKeyGenerator
import app.garrinor.shared.vault.SshKeyType
import app.garrinor.ui.identity.CredentialDraft
import app.garrinor.ui.identity.CredentialKind
import app.garrinor.ui.identity.CredentialManagerController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Generates a fresh [type] keypair off the main thread and saves it into the
 * vault as a private-key credential, then selects the new key.
 */
internal suspend fun saveGeneratedKey(
    credentials: CredentialManagerController,
    name: String,
    generator: SshKeyGenerator,
    type: SshKeyType,
    select: (String) -> Unit,
) {
    // Key generation runs off the main thread.
    val key = withContext(Dispatchers.Default) { generator.generate(type, name) }
    // Only the private-key PEM goes into the draft; the id that save returns is the one selected
    // below.
    val id = credentials.save(
        CredentialDraft(
            label = name,
            kind = CredentialKind.PRIVATE_KEY,
            privateKeyPem = key.privateKeyPem,
        ),
    )
    // Runs only after generation and save both succeed; if either throws, nothing is selected.
    select(id)
}
