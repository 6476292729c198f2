package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState
import app.garrinor.shared.vault.SshKeyGenerator
import app.garrinor.shared.vault.SshKeyType
import app.garrinor.ui.identity.CredentialDraft
import app.garrinor.ui.identity.CredentialKind
import app.garrinor.ui.identity.CredentialManagerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Generates an SSH key of [type] off the main thread and saves its private half as a
 * PRIVATE_KEY credential. The id returned by the save is written to [selectedId].
 */
internal suspend fun saveGeneratedKey(
    credentials: CredentialManagerController,
    name: String,
    generator: SshKeyGenerator,
    type: SshKeyType,
    selectedId: MutableState<String>,
) {
    // Generation is CPU-bound, so it runs on Default; if it throws, nothing is saved and
    // selectedId is unchanged.
    val result = withContext(Dispatchers.Default) { generator.generate(type, name) }
    // Runs back on the caller's context; only the private PEM is stored.
    selectedId.value = credentials.save(
        CredentialDraft(
            label = name,
            kind = CredentialKind.PRIVATE_KEY,
            privateKeyPem = result.privateKeyPem,
        ),
    )
}
