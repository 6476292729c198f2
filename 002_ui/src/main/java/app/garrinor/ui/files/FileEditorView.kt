/*
 * Draws the full-screen editor for one FileEditController and decides when it may close. Closing
 * by the Close button or by dismissing the scrim goes through close, which shows a discard
 * question when the text is dirty and calls onClose otherwise. Ctrl+S or Cmd+S and the Save button
 * both call save. The status text and the text field read the controller's state, and typing goes
 * back through edit, which ignores changes while the file is loading or read-only.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.ui.design.ConfirmActionDialog
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sftp_editor_close
import app.garrinor.ui.generated.resources.sftp_editor_discard
import app.garrinor.ui.generated.resources.sftp_editor_discard_body
import app.garrinor.ui.generated.resources.sftp_editor_discard_title
import app.garrinor.ui.generated.resources.sftp_editor_read_only
import app.garrinor.ui.generated.resources.sftp_editor_save
import app.garrinor.ui.generated.resources.sftp_editor_saved
import app.garrinor.ui.generated.resources.sftp_editor_saving
import app.garrinor.ui.generated.resources.sftp_editor_too_large
import app.garrinor.ui.generated.resources.sftp_editor_unsaved
import app.garrinor.ui.generated.resources.sftp_pane_loading
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * The text editor over the screen: the file's name and state, Save (also Ctrl/Cmd+S) and Close,
 * which asks before unsaved changes are dropped.
 */
@Composable
fun FileEditorView(editor: FileEditController, onClose: () -> Unit) {
    val c = Garrinor.colors
    val name = fileDisplayName(editor.item.name)
    // Keyed on editor, so a newly opened file never starts with the discard question up.
    var askDiscard by remember(editor) { mutableStateOf(false) }
    // The scrim's dismiss and the Close button both use this, so either one asks before unsaved
    // text is dropped.
    val close = { if (editor.dirty) askDiscard = true else onClose() }
    ModalScrim(onDismiss = close, label = name) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(24.dp)
                .background(c.surfaceDeep)
                .consumeClicks()
                .onPreviewKeyEvent {
                    // Only the key-down of S with Ctrl or Meta counts. Returning true consumes it,
                    // so the S is not typed into the field; save itself returns at once when the
                    // file is read-only, loading or already saving.
                    val save = it.type == KeyEventType.KeyDown && it.key == Key.S && (it.isCtrlPressed || it.isMetaPressed)
                    if (save) editor.save()
                    save
                },
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Sym("description", 16.sp, c.cyanBright)
                Txt(name, Modifier.weight(1f), c.textBright, 13.5.sp, FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Checked in this order, and the first match wins. tooLarge comes before readOnly
                // because a too-large file is also read-only, and failure comes before it because
                // a failed load sets both.
                val status = when {
                    editor.loading -> stringResource(Res.string.sftp_pane_loading)
                    editor.failure != null -> fileBrowserFailureText(editor.failure!!)
                    editor.tooLarge -> stringResource(Res.string.sftp_editor_too_large)
                    editor.saving -> stringResource(Res.string.sftp_editor_saving)
                    editor.readOnly -> stringResource(Res.string.sftp_editor_read_only)
                    editor.dirty -> stringResource(Res.string.sftp_editor_unsaved)
                    else -> stringResource(Res.string.sftp_editor_saved)
                }
                Txt(status, color = if (editor.failure != null) c.sunset else c.dim, fontSize = 12.sp, maxLines = 1)
                // Read-only editors, including too-large and failed-load ones, get no Save button.
                if (!editor.readOnly) {
                    // Enabled only when there are unsaved changes and no save is running.
                    PrimaryButton(stringResource(Res.string.sftp_editor_save), { editor.save() }, enabled = editor.dirty && !editor.saving)
                }
                GhostButton(stringResource(Res.string.sftp_editor_close), close)
            }
            HLine()
            Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
                BasicTextField(
                    value = editor.text,
                    onValueChange = editor::edit,
                    modifier = Modifier.fillMaxWidth().fieldName(name),
                    readOnly = editor.readOnly,
                    textStyle = TextStyle(color = c.text, fontSize = 12.5.sp, fontFamily = LocalFonts.current.mono),
                    cursorBrush = SolidColor(c.cyan),
                )
            }
        }
    }
    // Drawn after the scrim content so it sits over the editor; confirming calls onClose without
    // saving.
    if (askDiscard) {
        ConfirmActionDialog(
            stringResource(Res.string.sftp_editor_discard_title),
            stringResource(Res.string.sftp_editor_discard_body, name),
            stringResource(Res.string.sftp_editor_discard),
            onConfirm = {
                askDiscard = false
                onClose()
            },
            onCancel = { askDiscard = false },
        )
    }
}
