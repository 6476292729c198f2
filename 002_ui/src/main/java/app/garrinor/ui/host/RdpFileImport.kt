package app.garrinor.ui.host

import app.garrinor.shared.host.HostDraft
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_import_rdp_title
import app.garrinor.ui.vault.importTextFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString

/**
 * The RDP host an `.rdp` file describes, named after [fileName]. The file's `key:type:value`
 * lines give the address (`full address`, with or without its port), the port (`server port`),
 * the user (`username`, as `DOMAIN\user` or plain) and the `domain`. Null without an address.
 */
fun parseRdpFile(fileName: String, text: String): HostDraft? {
    val settings = text.lineSequence()
        .map { it.trim().removePrefix("\uFEFF") }
        .mapNotNull { line -> line.split(':', limit = 3).takeIf { it.size == 3 } }
        .associate { (key, _, value) -> key.trim().lowercase() to value.trim() }
    val full = settings["full address"]?.takeIf { it.isNotEmpty() } ?: return null
    // An IPv6 address is bracketed when it carries a port.
    val (address, addressPort) = Regex("""^\[(.+)]:(\d+)$|^([^:]+):(\d+)$""").find(full)?.groupValues
        ?.let { g -> (g[1].ifEmpty { g[3] }) to (g[2].ifEmpty { g[4] }).toIntOrNull() }
        ?: (full.removeSurrounding("[", "]") to null)
    val rawUser = settings["username"].orEmpty()
    val userDomain = rawUser.substringBefore('\\', "")
    return HostDraft(
        id = null,
        label = fileName.removeSuffix(".rdp").ifBlank { address },
        address = address,
        port = addressPort ?: settings["server port"]?.toIntOrNull() ?: 3389,
        username = rawUser.substringAfter('\\'),
        connectionType = ConnectionType.RDP,
        domain = settings["domain"]?.takeIf { it.isNotEmpty() } ?: userDomain,
    )
}

/** Picks an `.rdp` file and reads the host it describes; null when none is picked or it has none. */
suspend fun pickAndParseRdpFile(): HostDraft? {
    val file = importTextFile(getString(Res.string.conn_import_rdp_title)) ?: return null
    return withContext(Dispatchers.Default) { parseRdpFile(file.name, file.text) }
}
