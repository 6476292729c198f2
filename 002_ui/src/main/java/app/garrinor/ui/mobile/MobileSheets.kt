/*
 * Holds small pieces and bottom sheets for the phone layout. There is a sheet button and a
 * pushed-screen header that the screens reuse, a snippet card, a password sheet, a runbook picker
 * and a command-history palette. Thin wrappers reuse the desktop's import and group dialogs. The
 * sheets sit in MobileBottomSheet and pass results back through callbacks. The import wrappers
 * clear the matching field of MobileDesignState on close.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.host.Host
import app.garrinor.shared.host.HostDraft
import app.garrinor.shared.ssh.SshConfigParseResult
import app.garrinor.shared.terminal.TerminalHistoryRecord
import app.garrinor.shared.terminal.TerminalHistoryStore
import app.garrinor.shared.terminal.commandSuggestions
import app.garrinor.shared.vault.Credential
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.connection.connectionSubtitle
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_password_field
import app.garrinor.ui.generated.resources.sftp_back
import app.garrinor.ui.generated.resources.shell_connect
import app.garrinor.ui.generated.resources.term_palette_placeholder
import app.garrinor.ui.host.GroupDialog
import app.garrinor.ui.host.RdpFileImportDialog
import app.garrinor.ui.host.SshConfigImportDialog
import app.garrinor.ui.host.rowLabel
import app.garrinor.ui.runbook.RunbookEntry
import app.garrinor.ui.runbook.RunbookManager
import app.garrinor.ui.runbook.RunbookPalette
import app.garrinor.ui.snippet.Snippet
import app.garrinor.ui.terminal.loadCommandHistory
import app.garrinor.ui.theme.Garrinor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/** A full-width sheet action: [primary] filled, [danger] in the warning colour. */
@Composable
fun MobileSheetButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = null,
    primary: Boolean = false,
    danger: Boolean = false,
) {
    // primary is checked before danger, so a button with both flags is drawn as primary: ink on
    // cyan. A danger button is sunset on surface, and any other button is text colour on surface.
    val color = if (primary) Garrinor.colors.ink else if (danger) Garrinor.colors.sunset else Garrinor.colors.text
    // The caller's modifier comes first, so a width it sets, such as fillMaxWidth, applies before
    // the rounding and the tap area.
    Row(
        modifier.clip(RoundedCornerShape(12.dp))
            .background(if (primary) Garrinor.colors.cyan else Garrinor.colors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Sym(it, 18.sp, color) }
        Txt(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** The title bar of a pushed screen, with its back arrow. */
@Composable
fun MobilePushHeader(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button carries the test tag "nav.back" and takes its tooltip from the sftp_back
        // string.
        IconBtn("arrow_back", onBack, Modifier.testTag("nav.back"), size = 36, glyphSize = 20.sp, tooltip = stringResource(Res.string.sftp_back))
        // The title is kept to one line and cut with an ellipsis.
        Txt(title, color = Garrinor.colors.textBright, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One snippet to run: its title over its command. */
@Composable
fun MobileSnippetCard(snippet: Snippet, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Garrinor.colors.surface)
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Txt(snippet.title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Txt(snippet.command, color = Garrinor.colors.dim, fontSize = 12.sp, fontFamily = LocalFonts.current.mono, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Asks the password [host] logs in with, or offers the saved credentials it can use. */
@Composable
internal fun MobilePasswordSheet(
    host: Host,
    onDismiss: () -> Unit,
    onConnect: (String) -> Unit,
    usablePrivateKeys: List<Credential>,
    onUseCredential: (Credential) -> Unit,
) {
    // The password is remembered against the host, so opening the sheet for another host starts
    // with an empty field.
    var password by remember(host) { mutableStateOf("") }
    // imePadding on the sheet keeps it above the on-screen keyboard.
    MobileBottomSheet(onDismiss, Modifier.imePadding(), Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Txt(rowLabel(host), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Txt(connectionSubtitle(host), color = Garrinor.colors.dim, fontSize = 12.sp)
            // The keyboard's Go action sends the same password as the button below.
            MobileFormInput(password, { password = it }, stringResource(Res.string.conn_password_field), masked = true, imeAction = ImeAction.Go, onSubmit = { onConnect(password) })
            MobileSheetButton(stringResource(Res.string.shell_connect), { onConnect(password) }, Modifier.fillMaxWidth(), "login", primary = true)
            // There is one extra button per usable private key, and it hands that credential back
            // instead of a password.
            usablePrivateKeys.forEach { c -> MobileSheetButton(c.label, { onUseCredential(c) }, Modifier.fillMaxWidth(), "key") }
        }
    }
}

/**
 * Closing the dialog sets state.sshImport to null, so the sheet is no longer requested.
 */
@Composable
internal fun MobileSshImportSheet(state: MobileDesignState, result: SshConfigParseResult) =
    SshConfigImportDialog(result) { state.sshImport = null }

@Composable
internal fun MobileRdpImportSheet(state: MobileDesignState, result: HostDraft) =
    RdpFileImportDialog(result) { state.rdpImport = null }

@Composable
internal fun MobileGroupRenameDialog(groupName: String, onDismiss: () -> Unit, onRename: (String) -> Unit, onDelete: () -> Unit) =
    GroupDialog(groupName, onDismiss, onRename, onDelete)

/** Picks a runbook to start on the session. */
@Composable
internal fun MobileRunbookRunSheet(manager: RunbookManager, onRun: (RunbookEntry) -> Unit, onDismiss: () -> Unit) {
    MobileBottomSheet(onDismiss, maxHeightFraction = 0.8f, panelModifier = Modifier.padding(horizontal = 12.dp)) {
        RunbookPalette(manager, onRun)
    }
}

/** The command history, this host's first; a pick goes to the prompt for editing. */
@Composable
internal fun MobileCommandPaletteSheet(store: TerminalHistoryStore?, key: String?, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // The query is remembered without keys, so it survives history reloads.
    var query by remember { mutableStateOf("") }
    // History is loaded on Dispatchers.Default, away from the UI thread, and loaded again only
    // when the store changes. It stays null while loading.
    val records by produceState(null as List<TerminalHistoryRecord>?, store) {
        value = withContext(Dispatchers.Default) { loadCommandHistory(store) }
    }
    // Suggestions are computed again only when the records, the query or the host key change.
    // Before loading ends the list is empty.
    val items = remember(records, query, key) { records?.let { commandSuggestions(it, key, query) }.orEmpty() }
    MobileBottomSheet(onDismiss, maxHeightFraction = 0.8f, panelModifier = Modifier.padding(horizontal = 18.dp)) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item(content = MobileCommandPaletteSingletons.TitleLambda)
            item { MobileFormInput(query, { query = it }, stringResource(Res.string.term_palette_placeholder)) }
            // The empty notice shows only once loading is done and nothing matches, so it never
            // flashes while history is still loading.
            if (records != null && items.isEmpty()) item(content = MobileCommandPaletteSingletons.EmptyLambda)
            // A pick hands back only the command text.
            items(items) { s ->
                Txt(
                    s.command, Modifier.fillMaxWidth().clickable { onPick(s.command) }.padding(vertical = 8.dp),
                    fontFamily = LocalFonts.current.mono, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            item(content = MobileCommandPaletteSingletons.HintLambda)
        }
    }
}
