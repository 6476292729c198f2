package app.garrinor.ui.host

import app.garrinor.shared.ssh.SshConfigParseResult
import app.garrinor.shared.ssh.SshConfigParser
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_import_title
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
