/*
 * Turns the connection layer's failure reasons into on-screen lines and shows the dialogs a
 * connection attempt may need. Each text function maps one reason type to a string resource.
 * JumpErrorDialog wraps jumpProblemText in a notice. DesktopPasswordDialog keeps the typed
 * password as local state keyed on the host. It hands the password back only through onPassword,
 * while a saved credential picked from its list goes out through onUseSaved, so the caller decides
 * what happens next either way. All of these are composables, so their text comes from the current
 * locale's resources.
 */
package app.garrinor.ui.connection

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.host.Host
import app.garrinor.shared.serial.SerialProblem
import app.garrinor.shared.ssh.HostKeyRefusal
import app.garrinor.shared.vault.Credential
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.DialogCard
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.NoticeDialog
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.fieldFrame
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_hostkey_changed
import app.garrinor.ui.generated.resources.conn_hostkey_changed_hop
import app.garrinor.ui.generated.resources.conn_hostkey_declined
import app.garrinor.ui.generated.resources.conn_hostkey_declined_hop
import app.garrinor.ui.generated.resources.conn_jump_cycle
import app.garrinor.ui.generated.resources.conn_jump_no_credential
import app.garrinor.ui.generated.resources.conn_jump_not_found
import app.garrinor.ui.generated.resources.conn_jump_not_ssh
import app.garrinor.ui.generated.resources.conn_jump_title
import app.garrinor.ui.generated.resources.conn_password_field
import app.garrinor.ui.generated.resources.conn_password_saved
import app.garrinor.ui.generated.resources.conn_password_title
import app.garrinor.ui.generated.resources.conn_serial_busy
import app.garrinor.ui.generated.resources.conn_serial_not_found
import app.garrinor.ui.generated.resources.conn_serial_open_failed
import app.garrinor.ui.generated.resources.conn_serial_permission
import app.garrinor.ui.generated.resources.conn_serial_problem_detail
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.generated.resources.shell_connect
import app.garrinor.ui.generated.resources.shell_tip_close
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** The error line for a host key that was refused, on the target or on a jump host ([onHop]). */
@Composable
fun hostKeyRefusalLine(reason: HostKeyRefusal, onHop: Boolean): String = stringResource(
    when (reason) {
        // Four resources cover the two refusals, each on the target or on a hop; for example,
        // Changed with onHop true picks conn_hostkey_changed_hop.
        HostKeyRefusal.Changed -> if (onHop) Res.string.conn_hostkey_changed_hop else Res.string.conn_hostkey_changed
        HostKeyRefusal.Declined -> if (onHop) Res.string.conn_hostkey_declined_hop else Res.string.conn_hostkey_declined
    },
)

/** The error line for a serial device that would not open, with the system's [detail] when told. */
@Composable
fun serialProblemText(problem: SerialProblem, detail: String?): String {
    // Every SerialProblem value has its own base line, and because the when is an expression over
    // an enum, a new value will not compile until it gets a branch here.
    val line = stringResource(
        when (problem) {
            SerialProblem.NOT_FOUND -> Res.string.conn_serial_not_found
            SerialProblem.PERMISSION_DENIED -> Res.string.conn_serial_permission
            SerialProblem.BUSY -> Res.string.conn_serial_busy
            SerialProblem.OPEN_FAILED -> Res.string.conn_serial_open_failed
        },
    )
    // A null or blank detail gives the base line alone; otherwise the line and the detail become
    // the two arguments of conn_serial_problem_detail, so BUSY with detail "in use" fills that
    // template with the busy line and "in use".
    return detail?.takeIf { it.isNotBlank() }?.let { stringResource(Res.string.conn_serial_problem_detail, line, it) } ?: line
}

/** Why [problem]'s jump chain can't be used, in a line. */
@Composable
fun jumpProblemText(problem: JumpChainProblem): String = when (problem) {
    is JumpChainProblem.HostNotFound -> stringResource(Res.string.conn_jump_not_found)
    is JumpChainProblem.NoCredential -> stringResource(Res.string.conn_jump_no_credential, problem.hostLabel)
    is JumpChainProblem.NotSsh -> stringResource(Res.string.conn_jump_not_ssh, problem.hostLabel)
    // Cycle is an object, so it carries no host label; the three data-class problems are matched
    // by type, and two of them put the hop's label into their line.
    JumpChainProblem.Cycle -> stringResource(Res.string.conn_jump_cycle)
}

/** Tells why [problem]'s jump chain can't be used; the connection was not opened. */
@Composable
fun JumpErrorDialog(problem: JumpChainProblem, onDismiss: () -> Unit) {
    // Title, body, close label and dismiss action are passed in that order; the body is the same
    // line jumpProblemText gives anywhere else.
    NoticeDialog(
        stringResource(Res.string.conn_jump_title),
        jumpProblemText(problem),
        stringResource(Res.string.shell_tip_close),
        onDismiss,
    )
}

/**
 * Asks for [host]'s password when nothing saved fits it: [onPassword] gets what is typed, and the
 * [saved] credentials that could log in are offered beside it ([onUseSaved]).
 */
@Composable
fun DesktopPasswordDialog(
    host: Host,
    onDismiss: () -> Unit,
    onPassword: (String) -> Unit,
    saved: List<Credential>,
    onUseSaved: (Credential) -> Unit,
) {
    // Keyed on host.id, so a dialog reused for another host starts with an empty field rather than
    // the previous host's typed password.
    var password by remember(host.id) { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Moves focus into the field when the dialog first appears and again when the host changes, so
    // the user can type at once.
    LaunchedEffect(host.id) { focus.requestFocus() }
    // Shared by the keyboard Done action and the Connect button; it reads the field when invoked,
    // so an empty field is passed on as an empty string.
    val submit = { onPassword(password) }
    // The title names the host by its label, falling back to its address when the label is blank.
    DialogCard(stringResource(Res.string.conn_password_title, host.label.ifBlank { host.address }), onDismiss, spacing = 8.dp) {
        Txt(connectionSubtitle(host), color = Garrinor.colors.dim, fontSize = 12.5.sp, fontFamily = LocalFonts.current.mono)
        val textColor = Garrinor.colors.text
        val fonts = LocalFonts.current
        // Masked single-line field; its TextStyle is remembered against the font and text colour,
        // so it is rebuilt only when one of those changes.
        BasicTextField(
            value = password,
            onValueChange = { password = it },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            textStyle = remember(fonts.ui, textColor) { TextStyle(color = textColor, fontSize = 13.sp, fontFamily = fonts.ui) },
            cursorBrush = SolidColor(Garrinor.colors.cyan),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            modifier = Modifier
                .padding(top = 8.dp)
                .focusRequester(focus)
                .fieldName(stringResource(Res.string.conn_password_field))
                .testTag("form.field"),
            decorationBox = { inner ->
                Row(
                    Modifier.fieldFrame().padding(horizontal = 11.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The key glyph sits before the input inside the framed row that the
                    // decoration box draws.
                    Sym("key", 16.sp, Garrinor.colors.faint)
                    inner()
                }
            },
        )
        // The heading and the credential rows appear only when there is at least one saved
        // credential to offer.
        if (saved.isNotEmpty()) {
            Txt(
                stringResource(Res.string.conn_password_saved),
                Modifier.padding(top = 8.dp),
                color = Garrinor.colors.faint,
                fontSize = 11.sp,
            )
            // Each row passes its own credential straight to onUseSaved; whatever is typed in the
            // field plays no part in that path.
            saved.forEach { credential ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { onUseSaved(credential) }
                        .padding(horizontal = 8.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Sym("vpn_key", 15.sp, Garrinor.colors.cyan)
                    Txt(credential.label, fontSize = 12.5.sp)
                }
            }
        }
        // The buttons are packed to the end of the row with 10 dp between them.
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel calls the same onDismiss as closing the card; the test tags let UI tests find
            // the form's field and buttons.
            CancelButton(stringResource(Res.string.shell_cancel), onDismiss, Modifier.testTag("form.cancel"))
            PrimaryButton(stringResource(Res.string.shell_connect), submit, Modifier.testTag("form.save"))
        }
    }
}
