package app.garrinor.ui.host

import androidx.compose.runtime.Composable
import app.garrinor.ui.design.ToggleRow
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.rd_clipboard_share
import app.garrinor.ui.generated.resources.rd_resize_to_window
import org.jetbrains.compose.resources.stringResource

/** Whether a remote desktop session to this host starts with the clipboard shared. */
@Composable
internal fun RdpClipboardSection(form: NewConnectionFormState) {
    ToggleRow(stringResource(Res.string.rd_clipboard_share), form.remoteClipboard, { form.remoteClipboard = !form.remoteClipboard })
}

/** Whether the remote desktop takes the window's size. */
@Composable
internal fun RdpDisplaySection(form: NewConnectionFormState) {
    ToggleRow(stringResource(Res.string.rd_resize_to_window), form.vncResizeToWindow, { form.vncResizeToWindow = !form.vncResizeToWindow })
}
