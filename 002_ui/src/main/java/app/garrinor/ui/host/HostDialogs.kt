/*
 * Holds the host list's two small dialogs: a confirmation before a host is deleted, and the card
 * that creates, renames or deletes a group. Each only reports the user's choice through its
 * callbacks; saving and deleting happen in the caller.
 */
package app.garrinor.ui.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.host.Host
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.ConfirmActionDialog
import app.garrinor.ui.design.DialogCard
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.hosts_delete
import app.garrinor.ui.generated.resources.hosts_delete_message
import app.garrinor.ui.generated.resources.hosts_delete_title
import app.garrinor.ui.generated.resources.hosts_group_delete
import app.garrinor.ui.generated.resources.hosts_group_name
import app.garrinor.ui.generated.resources.hosts_group_new_title
import app.garrinor.ui.generated.resources.hosts_group_rename_title
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.generated.resources.shell_create
import app.garrinor.ui.generated.resources.sftp_key_rename
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** Asks before [host] is deleted; [onConfirm] deletes it. */
@Composable
fun DesktopDeleteHostDialog(host: Host, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    ConfirmActionDialog(
        stringResource(Res.string.hosts_delete_title, rowLabel(host)),
        stringResource(Res.string.hosts_delete_message),
        stringResource(Res.string.hosts_delete),
        onConfirm,
        onDismiss,
    )
}

/**
 * Names a group: a new one when [initialName] is blank, else a rename of it. [onDelete], when
 * given, deletes the group (its hosts stay, without one).
 */
@Composable
fun GroupDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // Keyed on the initial name, so opening the dialog for another group starts from that group's
    // name.
    var name by remember(initialName) { mutableStateOf(initialName) }
    val creating = initialName.isBlank()
    // The rename title quotes the current name; a blank name means a new group.
    val title = if (creating) stringResource(Res.string.hosts_group_new_title) else stringResource(Res.string.hosts_group_rename_title, initialName)
    DialogCard(title, onDismiss, spacing = 14.dp) {
        ModalTextField(name, { name = it }, stringResource(Res.string.hosts_group_name), leadingIcon = "folder", maxLength = 64)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The delete button appears only when the caller passes a delete action.
            onDelete?.let { GhostButton(stringResource(Res.string.hosts_group_delete), it, color = Garrinor.colors.sunset) }
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
                CancelButton(stringResource(Res.string.shell_cancel), onDismiss)
                // Save is off for a blank name or one that trims to the current name: for a group
                // "Prod", typing " Prod " leaves it disabled, and onSave always receives the
                // trimmed text.
                PrimaryButton(
                    stringResource(if (creating) Res.string.shell_create else Res.string.sftp_key_rename),
                    { onSave(name.trim()) },
                    enabled = name.isNotBlank() && name.trim() != initialName,
                )
            }
        }
    }
}
