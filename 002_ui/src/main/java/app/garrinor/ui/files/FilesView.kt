/*
 * Lays out the desktop Files screen around one TransferCoordinator and sends its keys to a
 * FileActions. The outer Column holds focus and passes every key event it receives to onKey,
 * together with the editing flag that the panes' text fields keep up to date. StartPanes fills the
 * panes once and handles reveal, and the dialogs are drawn over everything in the same Box.
 */
package app.garrinor.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.ui.app.LocalSftpPrefs
import app.garrinor.ui.app.SftpPrefs
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.VLine
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sftp_pane_local
import app.garrinor.ui.generated.resources.sftp_show_hidden
import app.garrinor.ui.generated.resources.sftp_show_modified
import app.garrinor.ui.generated.resources.sftp_show_permissions
import app.garrinor.ui.generated.resources.sftp_upload_pick
import app.garrinor.ui.sftp.LiveSftpUploadPicker
import app.garrinor.ui.sftp.TransferQueueStrip
import app.garrinor.ui.theme.Garrinor
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The desktop Files view: this computer on the left, the server on the right, the transfer queue
 * and the F-key bar below. [reveal], when given, is a server path to show (a folder is entered, a
 * file shown under the cursor); [onRevealed] hears when it is.
 */
@Composable
fun FilesView(
    coordinator: TransferCoordinator,
    modifier: Modifier = Modifier,
    reveal: String? = null,
    onRevealed: () -> Unit = {},
) {
    // Cancelled when the view leaves composition, along with any action jobs still running on it.
    val scope = rememberCoroutineScope()
    // One FileActions per coordinator, so a new coordinator gets new actions and fresh dialog
    // state.
    val actions = remember(coordinator) { FileActions(coordinator, scope) }
    val mono = LocalFonts.current.mono
    val focus = remember { FocusRequester() }
    // Shared by both panes: whichever field last reported focus decides whether the arrows and
    // Enter reach the listing.
    var editing by remember { mutableStateOf(false) }
    StartPanes(coordinator, reveal, onRevealed)
    // Focus goes to the Column at start, so F-keys and Tab work without a click first.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box(modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Garrinor.colors.bg)
                .focusRequester(focus)
                .focusable()
                .onKeyEvent { actions.onKey(it, editing) },
        ) {
            Row(Modifier.weight(1f).fillMaxWidth()) {
                // Clicking this pane makes it active and calls focus.requestFocus, which pulls
                // focus back from any text field so keys reach onKey again.
                FilePaneView(
                    coordinator.local,
                    stringResource(Res.string.sftp_pane_local),
                    "computer",
                    active = actions.activeLocal,
                    onActivate = {
                        actions.activeLocal = true
                        focus.requestFocus()
                    },
                    modifier = Modifier.weight(1f),
                    onEditing = { editing = it },
                )
                VLine()
                FilePaneView(
                    coordinator.remote,
                    coordinator.remote.browser.label,
                    "dns",
                    active = !actions.activeLocal,
                    onActivate = {
                        actions.activeLocal = false
                        focus.requestFocus()
                    },
                    modifier = Modifier.weight(1f),
                    onEditing = { editing = it },
                ) {
                    // A new picker is made for each click and runs on the view's scope.
                    IconBtn(
                        "upload_file",
                        { scope.launch { LiveSftpUploadPicker(coordinator).pickAndUpload() } },
                        size = 24,
                        glyphSize = 15.sp,
                        tooltip = stringResource(Res.string.sftp_upload_pick),
                    )
                }
            }
            SftpPrefsRow(LocalSftpPrefs.current)
            TransferQueueStrip(coordinator.queue, mono, coordinator::dismissTransfer)
            FKeyBar(actions.keys, actions::runKey, mono)
        }
        // Placed after the Column, so the dialogs cover the whole screen.
        FileActionDialogs(actions)
    }
}

/**
 * Lists both panes the first time they are shown (each at its home folder), and shows [reveal]
 * in the server pane whenever it is set.
 */
@Composable
internal fun StartPanes(coordinator: TransferCoordinator, reveal: String?, onRevealed: () -> Unit) {
    // Lets the effect call the newest onRevealed, even if it changed while the reveal was running,
    // without restarting.
    val revealed by rememberUpdatedState(onRevealed)
    LaunchedEffect(coordinator) {
        // Only an empty path is filled, so returning to a coordinator that was already browsing
        // keeps its folders.
        if (coordinator.local.path.isEmpty()) coordinator.local.navigate { revealPath("~") }
        // While a reveal is pending, the remote pane is left to the reveal effect, so it does not
        // go home first.
        if (coordinator.remote.path.isEmpty() && reveal == null) coordinator.remote.navigate { revealPath("~") }
    }
    LaunchedEffect(coordinator, reveal) {
        if (reveal == null) return@LaunchedEffect
        // join waits for the navigation, so onRevealed is called only after the path is shown.
        coordinator.remote.navigate { revealPath(reveal) }.join()
        revealed()
    }
}

/** The three view choices of the panes: hidden files, the modified and the permissions columns. */
@Composable
internal fun SftpPrefsRow(prefs: SftpPrefs) {
    // Each chip flips its choice in SftpPrefs and is filled while that choice is on; FilePaneView
    // reads the same choices through LocalSftpPrefs.
    Row(
        Modifier.fillMaxWidth().background(Garrinor.colors.surface).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val tint = Garrinor.colors.cyan
        ChipButton(stringResource(Res.string.sftp_show_hidden), tint, { prefs.setShowHidden(!prefs.showHidden) }, filled = prefs.showHidden, verticalPadding = 3.dp)
        ChipButton(stringResource(Res.string.sftp_show_modified), tint, { prefs.setShowModified(!prefs.showModified) }, filled = prefs.showModified, verticalPadding = 3.dp)
        ChipButton(stringResource(Res.string.sftp_show_permissions), tint, { prefs.setShowPermissions(!prefs.showPermissions) }, filled = prefs.showPermissions, verticalPadding = 3.dp)
    }
}
