/*
 * Shows a confirmation for a pending tab or pane close and carries out the close when it is
 * confirmed. The kind of [pending] picks the branch. The tab and pane are looked up again by id on
 * each composition, so a tab or pane closed elsewhere in the meantime only changes the wording.
 * With null [sessions], confirming does nothing but dismiss.
 */
package app.garrinor.ui.session

import androidx.compose.runtime.Composable
import app.garrinor.ui.app.PendingClose
import app.garrinor.ui.design.ConfirmActionDialog
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.shell_close_pane_message
import app.garrinor.ui.generated.resources.shell_close_pane_title
import app.garrinor.ui.generated.resources.shell_close_panel
import app.garrinor.ui.generated.resources.shell_disconnect
import app.garrinor.ui.generated.resources.shell_disconnect_all_message
import app.garrinor.ui.generated.resources.shell_disconnect_all_title
import app.garrinor.ui.generated.resources.shell_disconnect_message
import app.garrinor.ui.generated.resources.shell_disconnect_title
import app.garrinor.ui.generated.resources.shell_this_session
import org.jetbrains.compose.resources.stringResource

/**
 * Confirm before closing a session or a pane of [sessions]: [pending] says which, nothing shows
 * while it is null. Confirming closes it; both answers end in [onDismiss].
 */
@Composable
fun PendingCloseDialog(sessions: SessionsController?, pending: PendingClose?, onDismiss: () -> Unit) {
    when (pending) {
        is PendingClose.Session -> {
            // A missing tab falls back to the generic "this session" name and has no open
            // panes, so the single-session wording is used.
            val tab = sessions?.tab(pending.id)
            // Blank panes are not counted. For example, a tab with three panes where one
            // is blank has two open panes, so it takes the "disconnect all" wording and
            // lists both names.
            val open = tab?.panes.orEmpty().filterNot { it.isBlank }
            // The tab's displayTitle is the name used in the single-session title.
            val tabName = tab?.displayTitle ?: stringResource(Res.string.shell_this_session)
            // Several open panes are listed by name; otherwise a single-session
            // disconnect.
            val title = if (open.size > 1)
                // The disconnect-all title takes no name argument; the pane names go into the
                // message.
                stringResource(Res.string.shell_disconnect_all_title)
            else
                stringResource(Res.string.shell_disconnect_title, tabName)
            val message = if (open.size > 1)
                // Each listed pane uses its title, or its subtitle when the title is
                // blank.
                stringResource(Res.string.shell_disconnect_all_message, open.joinToString(", ") { it.displayTitle.ifBlank { it.subtitle } })
            else
                stringResource(Res.string.shell_disconnect_message)
            // Both confirm and cancel dismiss the pending close. Confirm closes the tab
            // first.
            ConfirmActionDialog(
                title,
                message,
                stringResource(Res.string.shell_disconnect),
                { sessions?.close(pending.id); onDismiss() },
                onDismiss,
            )
        }
        is PendingClose.Pane -> {
            // Both lookups tolerate nulls, so a tab or pane closed in the meantime gives null here
            // rather than an error.
            val pane = sessions?.tab(pending.tabId)?.pane(pending.paneId)
            // Name fallback runs title, then subtitle, then the generic "this session"
            // string. The last one is also used when the pane no longer exists.
            val paneName = (pane?.let { p -> p.displayTitle.ifBlank { p.subtitle } } ?: "")
                .ifBlank { stringResource(Res.string.shell_this_session) }
            // Confirming closes only this pane through closePane, leaving the tab and its other
            // panes open, and then dismisses.
            ConfirmActionDialog(
                stringResource(Res.string.shell_close_pane_title),
                stringResource(Res.string.shell_close_pane_message, paneName),
                stringResource(Res.string.shell_close_panel),
                { sessions?.closePane(pending.tabId, pending.paneId); onDismiss() },
                onDismiss,
            )
        }
        null -> Unit
    }
}
