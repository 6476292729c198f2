package app.garrinor.ui.host

import app.garrinor.shared.host.Host
import app.garrinor.shared.host.HostDraft
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.SshConfigHost
import app.garrinor.shared.ssh.SshConfigParseResult
import app.garrinor.shared.ssh.SshConfigParser
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_import_title
import app.garrinor.ui.identity.CredentialDraft
import app.garrinor.ui.identity.CredentialKind
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.vault.importTextFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString

/**
 * Opens the text file picker via [importTextFile] and parses the chosen file as an OpenSSH `config`.
 * Returns null when no file is picked.
 */
suspend fun pickAndParseSshConfig(): SshConfigParseResult? {
    val title = getString(Res.string.conn_import_title)
    // A cancelled picker returns null and no file is parsed.
    val file = importTextFile(title) ?: return null
    // Parsing runs on the Default pool instead of the caller's dispatcher, which may be the UI
    // thread.
    return withContext(Dispatchers.Default) {
        SshConfigParser.parse(file.text)
    }
}

/**
 * Saves [entries] as SSH hosts. An `IdentityFile` becomes a linked key-file credential (one per
 * file); a `ProxyJump` names the jump host by its alias among the hosts saved here or before, its
 * last hop when it lists several. Returns the saved hosts.
 */
fun importSshConfigHosts(
    entries: List<SshConfigHost>,
    hosts: HostManagerController,
    credentials: CredentialManagerController?,
): List<Host> {
    val keyCredentials = HashMap<String, String>()
    val saved = entries.map { entry ->
        val credentialId = entry.identityFile?.let(::expandHome)?.let { ref ->
            keyCredentials.getOrPut(ref) {
                credentials?.save(CredentialDraft(label = ref.substringAfterLast('/'), kind = CredentialKind.KEY_FILE, privateKeyRef = ref))
                    ?: return@let null
            }
        }
        hosts.save(
            HostDraft(
                id = null,
                label = entry.alias,
                address = entry.hostName,
                port = entry.port,
                username = entry.user.orEmpty(),
                connectionType = ConnectionType.SSH,
                credentialId = credentialId,
            ),
        )
    }
    // Jumps are set once every host exists, so an alias may name a host later in the file.
    return saved.zip(entries).map { (host, entry) ->
        val hop = entry.proxyJump?.split(',')?.last()?.trim()?.substringAfter('@')?.substringBefore(':')
        val jump = hop?.let { alias -> (saved + hosts.hosts).firstOrNull { it.label == alias || it.address == alias } }
        if (jump == null || jump.id == host.id) host else hosts.save(HostDraft(host.id, host.label, host.address, host.port, host.username, host.connectionType, host.credentialId, jumpHostId = jump.id))
    }
}

/** `~/…` as a path under the user's home. */
private fun expandHome(path: String): String =
    if (path == "~" || path.startsWith("~/")) System.getProperty("user.home") + path.removePrefix("~") else path
