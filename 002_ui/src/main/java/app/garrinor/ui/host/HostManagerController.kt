package app.garrinor.ui.host

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.host.Host
import app.garrinor.shared.host.HostDraft
import app.garrinor.shared.rdp.RdpImageQuality
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.listAs
import app.garrinor.shared.vault.putAs
import java.util.UUID

/** The record kind hosts are kept under in the vault. */
const val HOST_KIND = "host"

/** The saved hosts, kept in the vault: the list the UI shows, lookups, saving and deleting. */
@Stable
class HostManagerController(
    private val vault: Vault,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    /** Sorted by label; empty while the vault is locked. */
    var hosts: List<Host> by mutableStateOf(emptyList())
        private set

    init {
        reload()
    }

    /** Re-reads the list from the vault; a locked vault gives an empty list. */
    fun reload() {
        hosts = if (vault.isUnlocked()) vault.listAs<Host>(HOST_KIND).sortedBy { it.label.lowercase() } else emptyList()
    }

    fun find(id: String): Host? = hosts.firstOrNull { it.id == id }

    /** Stores [draft] under its id, or a new one for a new host; returns the host as saved. */
    fun save(draft: HostDraft): Host {
        val host = draft.toHost(draft.id ?: newId())
        put(host)
        return host
    }

    fun delete(id: String) {
        vault.delete(HOST_KIND, id)
        reload()
    }

    /** Puts host [id] in [group] (none when null). */
    fun moveToGroup(id: String, group: String?) {
        find(id)?.takeIf { it.group != group }?.let { put(it.copy(group = group)) }
    }

    /** Moves every host of group [from] to [to]; a blank [to] leaves them without a group. */
    fun renameGroup(from: String, to: String) {
        val group = to.trim().ifEmpty { null }
        hosts.filter { it.group == from }.forEach { vault.putAs(HOST_KIND, it.id, it.copy(group = group)) }
        reload()
    }

    /** Deletes group [name]: its hosts stay, without a group. */
    fun deleteGroup(name: String) {
        hosts.filter { it.group == name }.forEach { vault.putAs(HOST_KIND, it.id, it.copy(group = null)) }
        reload()
    }

    /** Whether the VNC picture of host [id] is scaled to the window, as its session last set it. */
    fun setVncResizeToWindow(id: String, on: Boolean) {
        find(id)?.takeIf { it.vncResizeToWindow != on }?.let { put(it.copy(vncResizeToWindow = on)) }
    }

    /** The image quality of host [id]'s remote desktop, as its session last set it. */
    fun setVncQuality(id: String, quality: RdpImageQuality) {
        find(id)?.takeIf { it.vncQuality != quality }?.let { put(it.copy(vncQuality = quality)) }
    }

    private fun put(host: Host) {
        vault.putAs(HOST_KIND, host.id, host)
        reload()
    }
}
