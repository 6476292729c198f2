/*
 * Shows the file browser on a phone: one pane at a time, switched between this device and the
 * server by the two chips in the header, with the file actions in a button row at the foot. A
 * single FileActions object, remembered per coordinator and bound to this composition's coroutine
 * scope, tracks which side is active. It serves the header chips, the cursor and the action
 * buttons, and it drives the dialogs drawn over everything. The settings row and the transfer
 * queue strip sit between the pane and the buttons, so progress stays in view whichever side is
 * open.
 */
package app.garrinor.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.ui.app.LocalSftpPrefs
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sftp_back
import app.garrinor.ui.generated.resources.sftp_key_copy
import app.garrinor.ui.generated.resources.sftp_key_delete
import app.garrinor.ui.generated.resources.sftp_key_edit
import app.garrinor.ui.generated.resources.sftp_key_mkdir
import app.garrinor.ui.generated.resources.sftp_key_move
import app.garrinor.ui.generated.resources.sftp_key_rename
import app.garrinor.ui.generated.resources.sftp_pane_local
import app.garrinor.ui.generated.resources.sftp_pane_select
import app.garrinor.ui.generated.resources.sftp_title
import app.garrinor.ui.nav.PlatformBackHandler
import app.garrinor.ui.sftp.TransferQueueStrip
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * The mobile Files route: one pane at a time (this device or the server), the actions in a row
 * below it, the transfer queue at the foot. Back, or the system back, calls [onBack].
 */
@Composable
fun MobileFilesView(
    coordinator: TransferCoordinator,
    onBack: () -> Unit,
    reveal: String? = null,
    onRevealed: () -> Unit = {},
) {
    val c = Garrinor.colors
    val scope = rememberCoroutineScope()
    // The actions are rebuilt only when the coordinator changes, so the active side and any open
    // dialog survive recomposition. The scope passed in is cancelled when this view leaves the
    // composition.
    val actions = remember(coordinator) { FileActions(coordinator, scope) }
    val mono = LocalFonts.current.mono
    StartPanes(coordinator, reveal, onRevealed)
    PlatformBackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(c.bg)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconBtn("arrow_back", onBack, tooltip = stringResource(Res.string.sftp_back))
                Txt(stringResource(Res.string.sftp_title), Modifier.weight(1f), c.textBright, 15.sp, FontWeight.SemiBold)
                // Both chips write the same flag, so exactly one of them is filled at a time; the
                // server chip shows the remote browser's label.
                ChipButton(stringResource(Res.string.sftp_pane_local), c.cyan, { actions.activeLocal = true }, filled = actions.activeLocal)
                ChipButton(coordinator.remote.browser.label, c.cyan, { actions.activeLocal = false }, filled = !actions.activeLocal)
            }
            HLine()
            // The pane is read after the chips, so a tap on a chip recomposes with the other
            // side's pane.
            val pane = actions.active
            // Each side keeps its own fields and scroll position.
            key(pane) {
                // Only one pane is on screen, so it is always marked active and tapping it has
                // nothing to switch.
                FilePaneView(
                    pane,
                    if (actions.activeLocal) stringResource(Res.string.sftp_pane_local) else pane.browser.label,
                    if (actions.activeLocal) "smartphone" else "dns",
                    active = true,
                    onActivate = {},
                    modifier = Modifier.weight(1f),
                )
            }
            // The prefs row and the queue strip take their natural height, and the pane above
            // takes the rest through its weight.
            SftpPrefsRow(LocalSftpPrefs.current)
            // Dismissing a row goes through the coordinator, not straight to the queue.
            TransferQueueStrip(coordinator.queue, mono, coordinator::dismissTransfer)
            HLine()
            Row(
                Modifier.fillMaxWidth().background(c.surface2).padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Toggles selection of the item under the cursor in the pane shown; when there is
                // no cursor item the tap does nothing.
                IconBtn("check_box", { actions.cursorItem()?.let(pane::toggleSelected) }, tooltip = stringResource(Res.string.sftp_pane_select))
                // Each action button passes its own number to runKey, and its tooltip names the
                // action.
                IconBtn("content_copy", { actions.runKey(5) }, tooltip = stringResource(Res.string.sftp_key_copy))
                IconBtn("swap_horiz", { actions.runKey(6) }, tooltip = stringResource(Res.string.sftp_key_move))
                IconBtn("create_new_folder", { actions.runKey(7) }, tooltip = stringResource(Res.string.sftp_key_mkdir))
                IconBtn("text_fields", { actions.runKey(2) }, tooltip = stringResource(Res.string.sftp_key_rename))
                IconBtn("edit", { actions.runKey(4) }, tooltip = stringResource(Res.string.sftp_key_edit))
                IconBtn("delete", { actions.runKey(8) }, tooltip = stringResource(Res.string.sftp_key_delete))
            }
        }
        // Drawn in the Box after the Column, so any open dialog lies over the whole view.
        FileActionDialogs(actions)
    }
}
