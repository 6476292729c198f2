/*
 * Builds screenshot previews of the file editor, the Trash settings tab and the lock-screen frame
 * from fixed data, with no connection behind them.
 */
package app.garrinor.ui.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garrinor.shared.files.FileItem
import app.garrinor.shared.files.FileItemType
import app.garrinor.ui.files.FileEditController
import app.garrinor.ui.files.FileEditorView
import app.garrinor.ui.settings.TrashSection

private const val PREVIEW_FILE = "server {\n    listen 443 ssl;\n    server_name example.org;\n    root /srv/www;\n}\n"

/** The file editor on a fixed file, for screenshots; saving goes nowhere. */
@Composable
internal fun EditorPreview() {
    val scope = rememberCoroutineScope()
    val editor = remember {
        // The size is the text's character count, which for this plain text is also its byte
        // count.
        val item = FileItem("site.conf", "/etc/nginx/sites-enabled/site.conf", FileItemType.File, PREVIEW_FILE.length.toLong())
        // PreviewFileSource serves the fixed text; the last lambda just runs the block it is
        // given.
        FileEditController(PreviewFileSource(item, PREVIEW_FILE), item, false, scope, {}) { it() }
    }
    // Keyed on editor, the effect opens the file once after the editor is first composed.
    LaunchedEffect(editor) { editor.open() }
    FileEditorView(editor) {}
}

/** The Trash settings tab, for screenshots. */
@Composable
internal fun TrashPreview() {
    Column(Modifier.padding(16.dp)) { TrashSection() }
}

/** [content] in the window frame of the lock screens, for screenshots. */
@Composable
internal fun GateScreenPreview(content: @Composable () -> Unit) = LockWindowChrome(null, content)
