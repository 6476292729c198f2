/*
 * Draws one file pane from a FilePaneController: a header with up and refresh buttons, a path
 * field, a name filter and the listing. Every control that acts on the pane calls onActivate
 * first, so this pane becomes the active one before anything happens. The path field keeps a draft
 * and navigates only on Enter, while the filter writes each keystroke to the controller. Both
 * fields report their focus through onEditing, so the caller can keep arrow keys away from the
 * listing while typing. The body follows pane.state and shows a loading note, an error note, an
 * empty note or the listing.
 */
package app.garrinor.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.ui.app.LocalSftpPrefs
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sftp_pane_empty
import app.garrinor.ui.generated.resources.sftp_pane_filter
import app.garrinor.ui.generated.resources.sftp_pane_loading
import app.garrinor.ui.generated.resources.sftp_pane_path
import app.garrinor.ui.generated.resources.sftp_pane_refresh
import app.garrinor.ui.generated.resources.sftp_pane_up
import app.garrinor.ui.sftp.endEditingOnDispose
import app.garrinor.ui.sftp.livePaneListItems
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * One pane: [title], the path (Enter goes there), the name filter and the listing, with the
 * hidden/modified/permissions choices of [LocalSftpPrefs] applied. [onEditing] hears whether one
 * of its text fields is being typed in.
 */
@Composable
internal fun FilePaneView(
    pane: FilePaneController,
    title: String,
    icon: String,
    active: Boolean,
    onActivate: () -> Unit,
    modifier: Modifier = Modifier,
    onEditing: (Boolean) -> Unit = {},
    tools: @Composable RowScope.() -> Unit = {},
) {
    val c = Garrinor.colors
    val prefs = LocalSftpPrefs.current
    val mono = LocalFonts.current.mono
    // Runs after every successful composition and pushes the current showHidden choice into the
    // controller each time.
    SideEffect { pane.showHidden = prefs.showHidden }
    // The active pane takes the surface colour and the other pane the background colour.
    Column(modifier.fillMaxSize().background(if (active) c.surface else c.bg)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 6.dp, top = 6.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Sym(icon, 15.sp, if (active) c.cyanBright else c.dim)
            Txt(title, Modifier.weight(1f), if (active) c.textBright else c.text, 12.5.sp, FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // onActivate runs before goUp, so the pane this button belongs to is already active
            // when it moves.
            IconBtn("arrow_upward", { onActivate(); pane.goUp() }, size = 24, glyphSize = 15.sp, tooltip = stringResource(Res.string.sftp_pane_up))
            IconBtn("refresh", { onActivate(); pane.reloadNow() }, size = 24, glyphSize = 15.sp, tooltip = stringResource(Res.string.sftp_pane_refresh))
            tools()
        }
        // resetTo is the current path, so when navigation changes the path, any typed but unsent
        // draft is replaced by it.
        PaneField(
            pane.path,
            stringResource(Res.string.sftp_pane_path),
            onEditing,
            resetTo = pane.path,
            onEnter = { typed -> onActivate(); pane.navigate { goToPath(typed) } },
        )
        // No onEnter is given, so each keystroke goes straight to nameFilter and Enter is not
        // consumed here.
        PaneField(
            pane.nameFilter,
            stringResource(Res.string.sftp_pane_filter),
            onEditing,
            onChange = { pane.nameFilter = it },
        )
        HLine()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (val state = pane.state) {
                FilePaneState.Loading -> PaneNote(stringResource(Res.string.sftp_pane_loading))
                is FilePaneState.Error -> PaneNote(fileBrowserFailureText(state.failure), error = true)
                is FilePaneState.Loaded -> {
                    // The entries come from loadedEntries rather than from the state itself; an
                    // empty result shows the empty note instead of a list.
                    val entries = pane.loadedEntries()
                    // Remembered inside the Loaded branch, so the scroll position lasts only while
                    // the pane stays loaded.
                    val listState = rememberLazyListState()
                    if (entries.isEmpty()) {
                        PaneNote(stringResource(Res.string.sftp_pane_empty))
                    } else {
                        LazyColumn(Modifier.fillMaxSize(), listState) {
                            livePaneListItems(entries, onActivate, pane, prefs.showPermissions, prefs.showModified, listState, active, mono)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A one-line field of the pane. With [onEnter] it keeps its own draft, put back to [resetTo]
 * whenever that changes, and hands the draft on at Enter; else each change goes to [onChange].
 */
@Composable
private fun PaneField(
    value: String,
    label: String,
    onEditing: (Boolean) -> Unit,
    resetTo: String? = null,
    onEnter: ((String) -> Unit)? = null,
    onChange: (String) -> Unit = {},
) {
    val c = Garrinor.colors
    // Keyed on resetTo: a new value drops the draft and starts again from value. Fields without
    // resetTo key on null, so their draft never resets, but they show value instead of the draft
    // anyway.
    var draft by remember(resetTo) { mutableStateOf(value) }
    // Keyed on Unit, so it is set up once when the field enters composition and disposed when the
    // field leaves.
    DisposableEffect(Unit) { endEditingOnDispose(onEditing) }
    BasicTextField(
        value = if (onEnter != null) draft else value,
        onValueChange = { if (onEnter != null) draft = it else onChange(it) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 3.dp)
            .background(c.field)
            .padding(horizontal = 8.dp, vertical = 5.dp)
            .fieldName(label)
            .onFocusChanged { onEditing(it.isFocused) }
            .onPreviewKeyEvent {
                // Enter and keypad Enter are consumed only by a field with onEnter, which receives
                // the draft as it stands at that moment. Other fields let Enter pass on.
                val enter = onEnter != null && it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)
                if (enter) onEnter?.invoke(draft)
                enter
            },
        singleLine = true,
        textStyle = TextStyle(color = c.text, fontSize = 12.sp, fontFamily = LocalFonts.current.mono),
        cursorBrush = SolidColor(c.cyan),
        decorationBox = { inner ->
            Box {
                // The label stands in as a placeholder while the shown text is empty.
                if ((if (onEnter != null) draft else value).isEmpty()) Txt(label, color = c.faint, fontSize = 12.sp)
                inner()
            }
        },
    )
}

/**
 * A one-line note in place of the listing; error adds an icon and the sunset colour.
 */
@Composable
private fun PaneNote(text: String, error: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (error) Sym("error_outline", 15.sp, Garrinor.colors.sunset)
        Txt(text, color = if (error) Garrinor.colors.sunset else Garrinor.colors.dim, fontSize = 12.sp)
    }
}
