package app.garrinor.ui.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.ClippedNotice
import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.sanitizeServerText
import app.garrinor.ui.design.sanitizedFits
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.rd_clipboard_blank
import app.garrinor.ui.generated.resources.rd_clipboard_copy_here
import app.garrinor.ui.generated.resources.rd_clipboard_empty
import app.garrinor.ui.generated.resources.rd_clipboard_failed
import app.garrinor.ui.generated.resources.rd_clipboard_from_remote
import app.garrinor.ui.generated.resources.rd_clipboard_send
import app.garrinor.ui.generated.resources.rd_clipboard_share
import app.garrinor.ui.generated.resources.rd_clipboard_unprintable
import app.garrinor.ui.terminal.SystemClipboard
import app.garrinor.ui.terminal.rememberSystemClipboard
import app.garrinor.ui.theme.Garrinor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Limit in characters on the sanitized preview; a 1000-character value draws at most 400, and the
 * notice then reports 1000 from the raw length.
 */
private const val CLIPBOARD_PREVIEW = 400

/**
 * The clipboard controls of the remote desktop: a share toggle and, while sharing is on, a preview of the server's
 * clipboard with buttons to copy it here or send the local clipboard to the server.
 */
@Composable
fun ClipboardMenu(
    screen: RemoteDesktopScreenState,
    actions: ClipboardActions,
) {
    val shared = screen.clipboardShared
    Column(Modifier.fillMaxWidth()) {
        CheckRow(stringResource(Res.string.rd_clipboard_share), shared, screen::toggleClipboardShared)
        // The preview, buttons and failure line exist only while sharing is on; turning it off
        // removes them all.
        if (shared) {
            HLine(modifier = Modifier.padding(vertical = 4.dp))
            val remote = screen.serverClipboard
            Column(
                Modifier.fillMaxWidth().padding(horizontal = ROW_PADDING, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Txt(stringResource(Res.string.rd_clipboard_from_remote), color = Garrinor.colors.faint, fontSize = 10.sp)
                Column {
                    // The preview is cut to what this canvas holds; the disclosure says how much the server actually sent,
                    // so a truncated preview is never mistaken for the whole clipboard.
                    val preview = remember(remote) { remote?.let { clipboardPreview(it) } }
                    // Reset to false for each new preview; the next layout sets it again from the
                    // fresh text.
                    var overflowed by remember(preview) { mutableStateOf(false) }
                    Txt(
                        when {
                            // Null means the server has sent no clipboard, which differs from an
                            // empty or blank value.
                            preview == null -> stringResource(Res.string.rd_clipboard_empty)
                            preview.blank -> stringResource(Res.string.rd_clipboard_blank)
                            // Present but nothing visible survived the screen-driving filter: say so rather than render
                            // an invisible value as if it were a blank clipboard.
                            preview.drawn.isBlank() -> stringResource(Res.string.rd_clipboard_unprintable)
                            else -> preview.drawn
                        },
                        color = if (preview == null || preview.drawn.isBlank()) Garrinor.colors.dim else Garrinor.colors.text,
                        fontSize = 11.5.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        textDirection = TextDirection.Ltr,
                        // Report CLIPPING, not height: the box holds exactly four lines, so "the text fills it" cannot
                        // distinguish a genuine 400-char value from one with a 401st character that never drew — which is
                        // exactly the invisible truncation this disclosure exists to expose.
                        onTextLayout = { overflowed = it.hasVisualOverflow },
                    )
                    // Warn of truncation only for a non-blank value whose sanitized preview does not fit whole or was
                    // clipped on screen: a blank value renders blank but is NOT a truncation warning.
                    ClippedNotice(
                        preview != null && !preview.blank && (!preview.whole || overflowed),
                        remote?.length,
                        Modifier.padding(top = 4.dp),
                        preview != null && !preview.whole,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Shown only when the server has sent a clipboard value.
                    remote?.let {
                        // Copies the raw server value, not the sanitized preview, so the full text
                        // lands here even when the preview is cut or filtered.
                        SmallButton(stringResource(Res.string.rd_clipboard_copy_here)) { actions.copyHere(it) }
                    }
                    SmallButton(stringResource(Res.string.rd_clipboard_send), actions.sendMine)
                }
                // A failed transfer is shown rather than dropped silently.
                if (actions.failed) {
                    Txt(stringResource(Res.string.rd_clipboard_failed), color = Garrinor.colors.sunset, fontSize = 10.5.sp)
                }
            }
        }
    }
}

/**
 * Both directions in one place. [ClipboardActions.failed] goes true for 2.5s after a transfer errors, so a failed
 * transfer doesn't land as a dead silent control.
 */
@Composable
fun rememberClipboardActions(
    screen: RemoteDesktopScreenState?,
    clipboard: SystemClipboard = rememberSystemClipboard(),
): ClipboardActions {
    val scope = rememberCoroutineScope()
    var failed by remember { mutableStateOf(false) }
    // Re-arm the clear-timer on EVERY failure, not only an idle-to-failing toggle: a second failure while the message
    // is still up must push the reset out again. A counter the effect keys on turns "the previous failure's timer is
    // still pending" into "this is a new failure"; cleanup cancels the older delay, so exactly one clear runs, a fresh
    // window from the latest.
    var failures by remember { mutableStateOf(0) }
    // Also restarts when failed turns false; that run does nothing, so only a true flag starts a
    // clear.
    LaunchedEffect(failed, failures) {
        if (failed) {
            delay(2500)
            failed = false
        }
    }
    // Bump on failure only: a success leaves an already-up message to its natural clear.
    val report: (Boolean) -> Unit = remember { { ok -> if (!ok) { failed = true; failures += 1 } } }
    // Keyed on failed so the returned actions carry the current flag; without it the cached
    // instance would keep showing the value from its first composition.
    return remember(screen, scope, clipboard, failed) {
        ClipboardActions(
            failed = failed,
            copyHere = { text ->
                scope.launch {
                    val ok = try {
                        clipboard.write(text)
                        true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        false
                    }
                    report(ok)
                }
            },
            sendMine = {
                screen?.let { shell ->
                    scope.launch {
                        val ok = try {
                            // A null local clipboard sends nothing yet still counts as success, so
                            // an empty clipboard never raises the failure message.
                            clipboard.read()?.let(shell::onLocalClipboard)
                            true
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            false
                        }
                        report(ok)
                    }
                }
            },
        )
    }
}

/**
 * The sanitized preview of at most [CLIPBOARD_PREVIEW] characters, whether the value is blank, and whether the
 * sanitized value fits the preview whole.
 */
private fun clipboardPreview(remote: String): ClipboardPreview {
    return ClipboardPreview(
        drawn = sanitizeServerText(remote, CLIPBOARD_PREVIEW, true),
        blank = remote.isBlank(),
        whole = sanitizedFits(remote, CLIPBOARD_PREVIEW, true),
    )
}
