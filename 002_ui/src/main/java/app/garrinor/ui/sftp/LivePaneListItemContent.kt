package app.garrinor.ui.sftp

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily

import app.garrinor.shared.files.FileItem
import app.garrinor.shared.files.FileItemType
import app.garrinor.ui.files.FilePaneController
import app.garrinor.ui.files.fileDisplayName
import app.garrinor.ui.theme.Garrinor

/**
 * One [LiveFileRow] per entry of the pane listing. A press makes the pane
 * active and moves the cursor; a double click additionally opens the entry.
 */
internal fun LazyListScope.livePaneListItems(
    entries: List<FileItem>,
    onActivate: () -> Unit,
    pane: FilePaneController,
    showPermissions: Boolean,
    showModified: Boolean,
    listState: LazyListState,
    active: Boolean,
    mono: FontFamily,
) {
    // Both callbacks are remembered per row, so recomposition reuses them until onActivate, pane
    // or entry changes.
    // Keyed by path: the rubber band finds rows by this key.
    items(entries, key = { it.path }) { entry ->
        val onPress = remember(onActivate, pane, entry) {
            {
                onActivate()
                pane.setCursor(entry)
            }
        }
        val onDoubleClick = remember(onActivate, pane, entry) {
            {
                onActivate()
                pane.setCursor(entry)
                // The entry is opened only after the cursor has moved to it.
                pane.open(entry)
            }
        }
        // The display name drives both the icon and the label.
        val shownName = fileDisplayName(entry.name)
        // A null permissions text hides that column, while an empty string keeps it blank; only
        // files show a size, and other entries show a dash.
        LiveFileRow(
            sftpFileIcon(shownName, entry.type),
            if (entry.type == FileItemType.Directory) Garrinor.colors.cyanBright else Garrinor.colors.faint,
            shownName,
            FileRowColumns(
                if (showPermissions) permissionsText(entry.type, entry.permissions) ?: "" else null,
                if (showModified) fileDateText(entry.modifiedEpochSeconds) else null,
                if (entry.type == FileItemType.File) humanSize(entry.size) else "\u2014",
            ),
            pane.selection.contains(entry.path),
            entry.path == pane.cursor,
            active,
            mono,
            onPress,
            onDoubleClick,
            entry.type == FileItemType.Directory,
            RowRubberBand(entry, pane, listState, entries, onActivate),
        )
    }
}
