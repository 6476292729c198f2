/*
 * Holds the state and actions of the two-pane Files screen and draws its dialogs. FileActions
 * keeps which pane is active and which dialog is open as Compose state. Key presses and F-key bar
 * clicks go through onKey and runKey, which either act on the coordinator at once or set prompt,
 * deleting or editor. FileActionDialogs then shows a dialog for each of these that is non-null.
 * Confirming a dialog clears its state first, then runs the file work on the given scope through
 * report, which turns a FileBrowserException into failure and so into a notice.
 */
package app.garrinor.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.shared.files.FileBrowserException
import app.garrinor.shared.files.FileBrowserFailure
import app.garrinor.shared.files.FileItem
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.ConfirmActionDialog
import app.garrinor.ui.design.DialogCard
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.NoticeDialog
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sftp_delete_body
import app.garrinor.ui.generated.resources.sftp_delete_confirm
import app.garrinor.ui.generated.resources.sftp_delete_title
import app.garrinor.ui.generated.resources.sftp_failed_title
import app.garrinor.ui.generated.resources.sftp_key_copy
import app.garrinor.ui.generated.resources.sftp_key_delete
import app.garrinor.ui.generated.resources.sftp_key_edit
import app.garrinor.ui.generated.resources.sftp_key_mkdir
import app.garrinor.ui.generated.resources.sftp_key_move
import app.garrinor.ui.generated.resources.sftp_key_rename
import app.garrinor.ui.generated.resources.sftp_key_view
import app.garrinor.ui.generated.resources.sftp_mkdir_title
import app.garrinor.ui.generated.resources.sftp_name_field
import app.garrinor.ui.generated.resources.sftp_ok
import app.garrinor.ui.generated.resources.sftp_overwrite_body
import app.garrinor.ui.generated.resources.sftp_overwrite_replace
import app.garrinor.ui.generated.resources.sftp_overwrite_title
import app.garrinor.ui.generated.resources.sftp_rename_title
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.theme.Garrinor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** A name being asked for: a new folder, or a new name for [Rename.item]. */
sealed interface NamePrompt {
    /**
     * Asks for a folder name to make in the active pane's current path; the field starts empty.
     */
    data object Mkdir : NamePrompt
    /**
     * Asks for a new name for item; the field starts with the item's current name.
     */
    data class Rename(val item: FileItem) : NamePrompt
}

/**
 * What the Files screens do on the panes of [coordinator], and the dialogs that stand open: the
 * name prompt, the delete question, a failure notice and the editor.
 */
@Stable
class FileActions(val coordinator: TransferCoordinator, private val scope: CoroutineScope) {
    /** The local pane is the active one; else the remote. */
    var activeLocal by mutableStateOf(false)
    /**
     * Read on each use, so a Tab or a click that flips activeLocal changes which pane every later
     * action works on.
     */
    val active: FilePaneController get() = if (activeLocal) coordinator.local else coordinator.remote

    /**
     * Set only through openEditor and closeEditor; while it is non-null, FileActionDialogs shows
     * FileEditorView.
     */
    var editor: FileEditController? by mutableStateOf(null)
        private set
    var prompt: NamePrompt? by mutableStateOf(null)
    /**
     * Entries waiting on the delete question, or null when none is asked; runKey never stores an
     * empty list here.
     */
    var deleting: List<FileItem>? by mutableStateOf(null)
    /**
     * Cleared only when the notice in FileActionDialogs is dismissed.
     */
    var failure: FileBrowserFailure? by mutableStateOf(null)

    /**
     * The fromLocal flag follows the pane the open came from, not activeLocal, and both panes open
     * files writable.
     */
    init {
        // A double click on a file opens it for editing.
        coordinator.local.onOpenFile = { openEditor(true, it, readOnly = false) }
        coordinator.remote.onOpenFile = { openEditor(false, it, readOnly = false) }
    }

    /**
     * Labels for the F-key bar, F2 to F8; each number must match a branch of runKey and an entry
     * of F_KEYS, or the key does nothing.
     */
    val keys: List<FKeyDef> = listOf(
        FKeyDef(2, Res.string.sftp_key_rename),
        FKeyDef(3, Res.string.sftp_key_view),
        FKeyDef(4, Res.string.sftp_key_edit),
        FKeyDef(5, Res.string.sftp_key_copy),
        FKeyDef(6, Res.string.sftp_key_move),
        FKeyDef(7, Res.string.sftp_key_mkdir),
        FKeyDef(8, Res.string.sftp_key_delete),
    )

    /** Runs the action of F[n]. */
    fun runKey(n: Int) {
        // F2, F3 and F4 act on the entry under the cursor and do nothing when there is none; F5,
        // F6 and F8 act on the pane's selection instead. F5 copies toward the other pane: from the
        // local pane it uploads, and from the remote pane it downloads.
        when (n) {
            2 -> cursorItem()?.let { prompt = NamePrompt.Rename(it) }
            3 -> cursorItem()?.let { openEditor(activeLocal, it, readOnly = true) }
            4 -> cursorItem()?.let { openEditor(activeLocal, it, readOnly = false) }
            5 -> if (activeLocal) coordinator.uploadSelection() else coordinator.downloadSelection()
            6 -> coordinator.moveSelection(activeLocal)
            7 -> prompt = NamePrompt.Mkdir
            // An empty selection becomes null, so F8 with nothing selected opens no delete
            // question.
            8 -> deleting = active.selectedItems().ifEmpty { null }
        }
    }

    /**
     * The keyboard of the desktop view: F-keys, Tab between panes, and, unless a text field is
     * being edited, the arrows, Enter and Insert on the active pane.
     */
    fun onKey(event: KeyEvent, editing: Boolean): Boolean {
        // Only key-down counts, so one press runs its action once rather than on both down and up.
        if (event.type != KeyEventType.KeyDown) return false
        val fKey = F_KEYS[event.key]
        // F-keys and Tab are checked before editing, so they still act while a pane's text field
        // has focus, as long as the event reaches this handler.
        if (fKey != null) {
            runKey(fKey)
            return true
        }
        if (event.key == Key.Tab) {
            activeLocal = !activeLocal
            return true
        }
        // While a field is typed in, the arrows, Enter and Insert are left to the field and
        // reported as not handled.
        if (editing) return false
        val pane = active
        when (event.key) {
            Key.DirectionUp -> pane.moveCursor(-1)
            Key.DirectionDown -> pane.moveCursor(1)
            Key.Enter -> cursorItem()?.let(pane::open)
            // Insert marks or unmarks the entry and then steps down, so repeated presses mark a
            // run of entries.
            Key.Insert -> cursorItem()?.let { pane.toggleSelected(it); pane.moveCursor(1) }
            else -> return false
        }
        return true
    }

    /** The entry under the active pane's cursor. */
    fun cursorItem(): FileItem? = active.loadedEntries().firstOrNull { it.path == active.cursor }

    fun openEditor(fromLocal: Boolean, item: FileItem, readOnly: Boolean) {
        // The coordinator may return null; editor then keeps its old value and nothing new opens.
        coordinator.openEditor(fromLocal, item, readOnly)?.let { editor = it }
    }

    fun closeEditor() {
        editor = null
    }

    /** Makes the folder or renames the entry [prompt] asked for, as [name]. */
    fun confirmPrompt(name: String) {
        // Clearing prompt before launching closes the dialog at once, and the work runs after
        // that. The pane is the one active at confirm time.
        val asked = prompt ?: return
        prompt = null
        val pane = active
        report {
            when (asked) {
                // The new folder goes into the pane's current path.
                NamePrompt.Mkdir -> pane.mkdir(pane.path, name)
                is NamePrompt.Rename -> pane.rename(asked.item, name)
            }
        }
    }

    /** Deletes what [deleting] holds, stopping at the first entry that can't go. */
    fun confirmDelete() {
        // deleting is cleared first so the question closes before removal starts.
        val items = deleting ?: return
        deleting = null
        val pane = active
        report {
            // Items go one by one in list order; the first FileBrowserException ends the loop, and
            // report turns it into failure.
            try {
                for (item in items) pane.remove(item)
            } finally {
                // Runs even after a failed remove, so entries already gone drop out of the listing
                // and the selection no longer names them.
                pane.clearSelection()
                pane.reload()
            }
        }
    }

    // A failed file operation stands as a notice until dismissed.
    private fun report(block: suspend () -> Unit) {
        // Only FileBrowserException is caught here; any other exception goes on to the scope's own
        // handling.
        scope.launch {
            try {
                block()
            } catch (e: FileBrowserException) {
                failure = e.failure
            }
        }
    }

    private companion object {
        val F_KEYS = mapOf(Key.F2 to 2, Key.F3 to 3, Key.F4 to 4, Key.F5 to 5, Key.F6 to 6, Key.F7 to 7, Key.F8 to 8)
    }
}

/** The dialogs of the Files screens, over the screen: overwrite, name, delete, failure, editor. */
@Composable
fun FileActionDialogs(actions: FileActions) {
    // Each dialog below is composed while its state is non-null, so more than one can be up at the
    // same time.
    val coordinator = actions.coordinator
    // conflict.names are passed through fileDisplayName before they reach the text, like the names
    // of the other dialogs.
    coordinator.overwrite?.let { conflict ->
        ConfirmActionDialog(
            stringResource(Res.string.sftp_overwrite_title),
            stringResource(Res.string.sftp_overwrite_body, conflict.names.joinToString(", ") { fileDisplayName(it) }),
            stringResource(Res.string.sftp_overwrite_replace),
            onConfirm = { coordinator.resolveOverwrite(true) },
            onCancel = { coordinator.resolveOverwrite(false) },
        )
    }
    // Mkdir starts from an empty field, and Rename starts from the entry's current name.
    actions.prompt?.let { asked ->
        NamePromptDialog(
            when (asked) {
                NamePrompt.Mkdir -> stringResource(Res.string.sftp_mkdir_title)
                is NamePrompt.Rename -> stringResource(Res.string.sftp_rename_title, fileDisplayName(asked.item.name))
            },
            (asked as? NamePrompt.Rename)?.item?.name.orEmpty(),
            onConfirm = actions::confirmPrompt,
            onCancel = { actions.prompt = null },
        )
    }
    // Cancel only clears deleting, so the pane's selection stays as it was.
    actions.deleting?.let { items ->
        ConfirmActionDialog(
            stringResource(Res.string.sftp_delete_title),
            stringResource(Res.string.sftp_delete_body, items.joinToString(", ") { fileDisplayName(it.name) }),
            stringResource(Res.string.sftp_delete_confirm),
            onConfirm = actions::confirmDelete,
            onCancel = { actions.deleting = null },
        )
    }
    // Dismissing sets failure to null, so a later failure shows a fresh notice.
    actions.failure?.let { failure ->
        NoticeDialog(
            stringResource(Res.string.sftp_failed_title),
            fileBrowserFailureText(failure),
            stringResource(Res.string.sftp_ok),
        ) { actions.failure = null }
    }
    actions.editor?.let { FileEditorView(it, onClose = actions::closeEditor) }
}

/** Asks for a file name; [onConfirm] gets it trimmed, and only a name that stays in its folder. */
@Composable
private fun NamePromptDialog(title: String, initial: String, onConfirm: (String) -> Unit, onCancel: () -> Unit) {
    // The typed name lives only in this dialog and starts again from initial each time the dialog
    // enters composition.
    var name by remember { mutableStateOf(initial) }
    // Checked on the trimmed text. Spaces alone trim to empty, "a/b" holds a separator and ".." is
    // refused, so each of these leaves OK disabled.
    val usable = !name.trim().isUnsafeListingName()
    DialogCard(title, onCancel, spacing = 14.dp) {
        ModalTextField(name, { name = it }, stringResource(Res.string.sftp_name_field))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CancelButton(stringResource(Res.string.shell_cancel), onCancel)
            // The trimmed name is sent, the same text the usable check looked at.
            PrimaryButton(stringResource(Res.string.sftp_ok), { onConfirm(name.trim()) }, enabled = usable)
        }
    }
}
