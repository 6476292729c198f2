/*
 * Holds the two import dialogs, one for the hosts of a parsed ssh_config and one for a single host
 * read from an .rdp file. Both use the same card, a scrolling body over a Cancel button and the
 * import button. Neither saves anything until that button is pressed; it then writes through the
 * host store taken from composition locals and closes the dialog. The ssh_config dialog keeps its
 * ticks as a set of aliases, rebuilt whenever a new parse result arrives.
 */
package app.garrinor.ui.host

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.host.HostDraft
import app.garrinor.shared.ssh.SshConfigParseResult
import app.garrinor.ui.app.LocalCredentials
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.DialogCard
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.modalBody
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_field_name
import app.garrinor.ui.generated.resources.conn_import_rdp_title
import app.garrinor.ui.generated.resources.conn_import_skipped
import app.garrinor.ui.generated.resources.conn_import_title
import app.garrinor.ui.generated.resources.conn_import_button
import app.garrinor.ui.generated.resources.conn_import_none
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** The frame the import dialogs share: a titled card whose [body] scrolls above the actions. */
@Composable
private fun ImportCard(title: String, onClose: () -> Unit, body: @Composable ColumnScope.() -> Unit, actions: @Composable () -> Unit) =
    DialogCard(title, onClose, maxWidth = 520.dp, maxHeight = 640.dp, spacing = 12.dp) {
        // The body scrolls within the card's maximum height so that the buttons stay visible.
        Column(modalBody(), verticalArrangement = Arrangement.spacedBy(6.dp), content = body)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            CancelButton(stringResource(Res.string.shell_cancel), onClose)
            actions()
        }
    }

/** The hosts of a parsed ssh_config, each ticked to be imported; [onClose] closes it. */
@Composable
fun SshConfigImportDialog(result: SshConfigParseResult, onClose: () -> Unit) {
    val hosts = LocalHosts.current
    val credentials = LocalCredentials.current
    // Every parsed host starts ticked; hosts that share an alias share one tick.
    var picked by remember(result) { mutableStateOf(result.hosts.map { it.alias }.toSet()) }
    ImportCard(
        stringResource(Res.string.conn_import_title), onClose,
        body = {
            if (result.hosts.isEmpty()) Txt(stringResource(Res.string.conn_import_none), color = Garrinor.colors.dim, fontSize = 12.5.sp)
            result.hosts.forEach { entry ->
                val on = entry.alias in picked
                // Tapping anywhere on a row flips its tick by adding or removing its alias.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                        .clickable { picked = if (on) picked - entry.alias else picked + entry.alias }.padding(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Sym(if (on) "check_box" else "check_box_outline_blank", 16.sp, if (on) Garrinor.colors.cyanBright else Garrinor.colors.faint)
                    Column(Modifier.weight(1f)) {
                        Txt(entry.alias, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        val user = entry.user?.let { "$it@" }.orEmpty()
                        // The default port 22 is hidden, so a host shows as user@name or
                        // name:2222.
                        val port = if (entry.port == 22) "" else ":${entry.port}"
                        Txt(user + entry.hostName + port, color = Garrinor.colors.dim, fontSize = 11.5.sp)
                    }
                }
            }
            if (result.skipped.isNotEmpty()) {
                // Entries the parser skipped are only listed by name, never offered for import.
                Txt(stringResource(Res.string.conn_import_skipped, result.skipped.joinToString(", ")), color = Garrinor.colors.faint, fontSize = 11.sp, lineHeight = 15.sp)
            }
        },
        actions = {
            PrimaryButton(
                stringResource(Res.string.conn_import_button, picked.size),
                {
                    // Imports only the ticked hosts; with no host store the dialog still closes
                    // and nothing is saved.
                    hosts?.let { importSshConfigHosts(result.hosts.filter { it.alias in picked }, it, credentials) }
                    onClose()
                },
                Modifier.testTag("import.save"),
                enabled = picked.isNotEmpty(),
            )
        },
    )
}

/** The host read from an .rdp file, its name editable, imported as an RDP host. */
@Composable
fun RdpFileImportDialog(result: HostDraft, onClose: () -> Unit) {
    val hosts = LocalHosts.current
    // Keyed on the result, so a new file starts from its own label.
    var name by remember(result) { mutableStateOf(result.label) }
    ImportCard(
        stringResource(Res.string.conn_import_rdp_title), onClose,
        body = {
            ModalTextField(name, { name = it }, stringResource(Res.string.conn_field_name))
            val user = listOf(result.domain, result.username).filter { it.isNotEmpty() }.joinToString("\\")
            Txt(
                (if (user.isEmpty()) "" else "$user@") + result.address + ":" + result.port,
                color = Garrinor.colors.dim, fontSize = 12.sp,
            )
        },
        actions = {
            PrimaryButton(
                stringResource(Res.string.conn_import_button, 1),
                {
                    // A name left blank falls back to the address; the other fields of the read
                    // host are saved as they were.
                    hosts?.save(result.copy(label = name.trim().ifEmpty { result.address }))
                    onClose()
                },
                Modifier.testTag("import.save"),
            )
        },
    )
}
