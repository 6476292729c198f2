/*
 * Mounts the host dialogs for the desktop shell by binding `DesktopDesignState` values and
 * callbacks to the dialog composables. The new-connection modal gets its section from the state,
 * and closing or selecting a host goes back through the state. `RemoteDesktopBlocks` lays out the
 * remote desktop parts of the form in a fixed order and adds the sound section only for RDP.
 */
package app.garrinor.ui.host

import androidx.compose.runtime.Composable
import app.garrinor.shared.host.Host
import app.garrinor.shared.host.HostDraft
import app.garrinor.shared.ssh.SshConfigParseResult
import app.garrinor.ui.app.DesktopDesignState

// The host forms as the desktop shell mounts them, and the remote desktop blocks of the form.

/** The new-connection modal of the section the shell opened it for; see [NewConnectionModalContent]. */
@Composable
fun NewConnectionModal(
    state: DesktopDesignState,
    editHost: Host? = null,
    duplicateOf: Host? = null,
) = NewConnectionModalContent(state.modalSection, editHost, duplicateOf, state::closeModal, state::selectHost)

/** The hosts of a parsed ssh_config offered for import; see [SshConfigImportDialog]. */
@Composable
fun SshConfigImportModal(state: DesktopDesignState, result: SshConfigParseResult) =
    SshConfigImportDialog(result, CloseSshImportAction1(state))

/** The host read from an .rdp file offered for import; see [RdpFileImportDialog]. */
@Composable
fun RdpFileImportModal(state: DesktopDesignState, result: HostDraft) =
    RdpFileImportDialog(result, state::closeRdpImport)

/** The remote desktop blocks of the form: display, image quality and clipboard, and for RDP the sound. */
@Composable
internal fun RemoteDesktopBlocks(form: NewConnectionFormState, rdp: Boolean) {
    // Order on screen: display, image quality, clipboard, then sound for RDP only.
    DisplayBlock(form)
    QualityBlock(form)
    ClipboardBlock(form)
    if (rdp) AudioBlock(form)
}

@Composable
private fun AudioBlock(form: NewConnectionFormState) {
    RdpAudioSection(form)
}

@Composable
private fun ClipboardBlock(form: NewConnectionFormState) {
    RdpClipboardSection(form)
}

@Composable
private fun QualityBlock(form: NewConnectionFormState) {
    RdpQualitySection(form)
}

@Composable
private fun DisplayBlock(form: NewConnectionFormState) {
    RdpDisplaySection(form)
}
