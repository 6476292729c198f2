/*
 * Builds one signed-in account for the team tests. It creates a vault under "pw-<name>" in its own
 * folder, then a SyncCoordinator that creates account <name> on the server with the same password.
 * The sync must be Online before a TeamsCoordinator is built over the vault and the sync.
 * refresh() runs before returning so the caller starts with the account's teams loaded.
 */
package app.garrinor.ui.teams

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.fastCrypto
import app.garrinor.stubs.sync.SyncStandInServer
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.sync.SyncStatus
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope

/** A new account [name] on [server], signed in from its own folder under [dir], with its teams read. */
internal suspend fun signedInAccount(server: SyncStandInServer, dir: Path, name: String, scope: CoroutineScope): Pair<SyncCoordinator, TeamsCoordinator> {
    val folder = Files.createDirectories(dir.resolve(name))
    val vault = Vault(folder.resolve("vault.json"), fastCrypto).apply { create("pw-$name".toCharArray()) }
    val sync = SyncCoordinator(vault, fastCrypto, folder, deviceName = name, platform = "test", scope = scope)
    sync.setUp(server.url, name, "pw-$name".toCharArray(), createAccount = true)
    assertIs<SyncStatus.Online>(sync.status.value)
    return sync to TeamsCoordinator(vault, sync, fastCrypto, scope).also { it.refresh() }
}
