/*
 * Desktop gate screens for the vault: create, unlock, corrupted and reset, each laid out inside
 * GateCard. The screens only gather input and call their callbacks. Checking the password and
 * producing errors belong to the caller, which passes the result back as error for GateErrorLine
 * to show. Typed passwords are kept as remembered String state and handed on as new CharArrays on
 * each submit.
 */
package app.garrinor.ui.vault

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.MeterBar
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.fieldFrame
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.pairing_join_action
import app.garrinor.ui.generated.resources.vault_corrupted_body
import app.garrinor.ui.generated.resources.vault_corrupted_confirm
import app.garrinor.ui.generated.resources.vault_corrupted_title
import app.garrinor.ui.generated.resources.vault_create_body
import app.garrinor.ui.generated.resources.vault_create_button
import app.garrinor.ui.generated.resources.vault_create_title
import app.garrinor.ui.generated.resources.vault_err_bio_failed
import app.garrinor.ui.generated.resources.vault_err_bio_locked_out
import app.garrinor.ui.generated.resources.vault_err_bio_reset
import app.garrinor.ui.generated.resources.vault_err_bio_unsupported
import app.garrinor.ui.generated.resources.vault_err_mismatch
import app.garrinor.ui.generated.resources.vault_err_not_writable
import app.garrinor.ui.generated.resources.vault_err_too_short
import app.garrinor.ui.generated.resources.vault_err_wrong_password
import app.garrinor.ui.generated.resources.vault_forgot_password
import app.garrinor.ui.generated.resources.vault_password
import app.garrinor.ui.generated.resources.vault_password_confirm
import app.garrinor.ui.generated.resources.vault_reset_back
import app.garrinor.ui.generated.resources.vault_reset_body
import app.garrinor.ui.generated.resources.vault_reset_button
import app.garrinor.ui.generated.resources.vault_reset_title
import app.garrinor.ui.generated.resources.vault_strength_fair
import app.garrinor.ui.generated.resources.vault_strength_good
import app.garrinor.ui.generated.resources.vault_strength_strong
import app.garrinor.ui.generated.resources.vault_strength_weak
import app.garrinor.ui.generated.resources.vault_unlock_biometric
import app.garrinor.ui.generated.resources.vault_unlock_body
import app.garrinor.ui.generated.resources.vault_unlock_button
import app.garrinor.ui.generated.resources.vault_unlock_title
import app.garrinor.ui.sync.PairingJoinCard
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** The centred card every gate screen sits in: a symbol, a title, a line of explanation, then [content]. */
@Composable
internal fun GateCard(icon: String, title: String, body: String, content: @Composable ColumnScope.() -> Unit) {
    // Fills the window with the background colour and centres the column. widthIn caps the card at
    // 380dp, so it stays narrow on wide windows.
    Box(Modifier.fillMaxSize().background(Garrinor.colors.bg), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 380.dp).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Sym(icon, 32.sp, Garrinor.colors.cyan)
            Txt(title, color = Garrinor.colors.textBright, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Txt(body, color = Garrinor.colors.dim, lineHeight = 19.sp)
            // The content runs inside the same Column, so it gets the same 12dp spacing as the
            // header.
            content()
        }
    }
}

/** A masked one-line field named [label]; Enter runs [onSubmit]. */
@Composable
internal fun SecretField(value: String, onValueChange: (String) -> Unit, label: String, onSubmit: () -> Unit = {}) {
    // Enter on key-down makes the preview handler return true, which consumes the event and calls
    // onSubmit. Key-up and all other keys return false and pass through. The IME Done action
    // submits as well, so both routes end in the same callback.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fieldFrame().padding(horizontal = 11.dp, vertical = 10.dp).fieldName(label)
            .onPreviewKeyEvent { e -> (e.key == Key.Enter && e.type == KeyEventType.KeyDown).also { if (it) onSubmit() } },
        singleLine = true,
        textStyle = TextStyle(color = Garrinor.colors.text, fontSize = 13.sp, fontFamily = LocalFonts.current.ui),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        cursorBrush = SolidColor(Garrinor.colors.cyan),
        decorationBox = { inner ->
            Box {
                // The label acts as a placeholder while the field is empty. It is drawn first so
                // the inner text field sits on top of it.
                if (value.isEmpty()) Txt(label, color = Garrinor.colors.faint)
                inner()
            }
        },
    )
}

/** The gate's error line, in the danger colour; nothing without an error. */
@Composable
private fun GateErrorLine(error: VaultGateError?) {
    // A null error takes the return branch, which ends the composable before anything is drawn.
    val text = when (error) {
        null -> return
        // This message needs the minimum length formatted in, so it is handled here instead of
        // through text(), which yields the bare resource.
        VaultGateError.PasswordTooShort -> stringResource(Res.string.vault_err_too_short, MIN_MASTER_PASSWORD_LENGTH)
        else -> stringResource(error.text())
    }
    Txt(text, color = Garrinor.colors.danger, fontSize = 12.5.sp)
}

/**
 * Maps each error to its message; Corrupted reuses the corrupted screen's title. The when has no
 * else, so a new VaultGateError constant will not compile until it is mapped here.
 */
private fun VaultGateError.text(): StringResource = when (this) {
    VaultGateError.PasswordTooShort -> Res.string.vault_err_too_short
    VaultGateError.PasswordMismatch -> Res.string.vault_err_mismatch
    VaultGateError.WrongPassword -> Res.string.vault_err_wrong_password
    VaultGateError.Corrupted -> Res.string.vault_corrupted_title
    VaultGateError.NotWritable -> Res.string.vault_err_not_writable
    VaultGateError.BiometricReset -> Res.string.vault_err_bio_reset
    VaultGateError.BiometricFailed -> Res.string.vault_err_bio_failed
    VaultGateError.BiometricLockedOut -> Res.string.vault_err_bio_locked_out
    VaultGateError.BiometricUnsupported -> Res.string.vault_err_bio_unsupported
}

/**
 * First run: choose the master password twice; the strength bar follows what is typed. With
 * [sync], the vault can come from a sync account instead, joined by a pairing code; then
 * [onPairingComplete] runs.
 */
@Composable
internal fun DesktopCreateScreen(
    error: VaultGateError?,
    onCreate: (CharArray, CharArray) -> Unit,
    sync: SyncCoordinator? = null,
    onPairingComplete: () -> Unit = {},
) {
    // The field state is remembered outside GateCard's content, so the typed values survive a
    // visit to the pairing card and back.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var joining by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from what is typed. A null result means the password
    // passes, and it gates both the button and submit.
    val issue = masterPasswordIssue(password)
    // Does nothing while there is an issue, so Enter in either field behaves like the disabled
    // button. Confirm is passed on unchecked; the caller reports any mismatch through error.
    val submit = { if (issue == null) onCreate(password.toCharArray(), confirm.toCharArray()) }
    GateCard("security", stringResource(Res.string.vault_create_title), stringResource(Res.string.vault_create_body)) {
        // joining matters only with a sync coordinator. The pairing card replaces the fields, and
        // return@GateCard skips everything after it until onBack clears joining.
        if (sync != null && joining) {
            PairingJoinCard(sync, onPairingComplete, onBack = { joining = false })
            return@GateCard
        }
        SecretField(password, { password = it }, stringResource(Res.string.vault_password), submit)
        if (issue == null) {
            val strength = passwordStrength(password)
            // (ordinal + 1) / 4 fills a quarter per step: the first constant gives 0.25 and the
            // fourth gives 1.0. The colour compares by declaration order: anything before Good is
            // amber, Good and above is moss.
            MeterBar((strength.ordinal + 1) / 4f, if (strength < PasswordStrength.Good) Garrinor.colors.amber else Garrinor.colors.moss, Modifier.fillMaxWidth())
            Txt(stringResource(strength.text()), color = Garrinor.colors.dim, fontSize = 12.sp)
        } else if (issue == MasterPasswordIssue.TooShort) {
            Txt(stringResource(Res.string.vault_err_too_short, MIN_MASTER_PASSWORD_LENGTH), color = Garrinor.colors.dim, fontSize = 12.sp)
        }
        SecretField(confirm, { confirm = it }, stringResource(Res.string.vault_password_confirm), submit)
        GateErrorLine(error)
        // The enabled state mirrors the guard inside submit, so the button and Enter agree.
        PrimaryButton(stringResource(Res.string.vault_create_button), submit, enabled = issue == null)
        // Offered only with a sync coordinator, since the pairing card needs one.
        if (sync != null) GhostButton(stringResource(Res.string.pairing_join_action), { joining = true }, icon = "qr_code")
    }
}

private fun PasswordStrength.text(): StringResource = when (this) {
    PasswordStrength.Weak -> Res.string.vault_strength_weak
    PasswordStrength.Fair -> Res.string.vault_strength_fair
    PasswordStrength.Good -> Res.string.vault_strength_good
    PasswordStrength.Strong -> Res.string.vault_strength_strong
}

/** The locked vault: the master password, biometrics where the device has them, or a reset. */
@Composable
internal fun DesktopUnlockScreen(
    error: VaultGateError?,
    biometricAvailable: Boolean,
    onUnlock: (CharArray) -> Unit,
    onBiometricUnlock: () -> Unit,
    onReset: () -> Unit,
) {
    var password by remember { mutableStateOf("") }
    // The field is cleared on every submit, even when it was empty. An empty password never
    // reaches onUnlock.
    val submit = {
        if (password.isNotEmpty()) onUnlock(password.toCharArray())
        password = ""
    }
    GateCard("lock", stringResource(Res.string.vault_unlock_title), stringResource(Res.string.vault_unlock_body)) {
        SecretField(password, { password = it }, stringResource(Res.string.vault_password), submit)
        GateErrorLine(error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while the field is empty, matching the check inside submit.
            PrimaryButton(stringResource(Res.string.vault_unlock_button), submit, enabled = password.isNotEmpty())
            // Shown only when biometricAvailable is true; otherwise only the password path is
            // offered.
            if (biometricAvailable) GhostButton(stringResource(Res.string.vault_unlock_biometric), onBiometricUnlock, icon = "fingerprint")
        }
        // Forgot password calls onReset directly, with no confirmation on this screen.
        CancelButton(stringResource(Res.string.vault_forgot_password), onReset)
    }
}

/** The vault file can't be read: erasing it takes [RESET_CONFIRM_WORD] typed out. */
@Composable
internal fun DesktopCorruptedScreen(onReset: () -> Unit) {
    // Holds the confirmation word as typed; it is cleared only when the screen leaves composition.
    var typed by remember { mutableStateOf("") }
    GateCard("warning", stringResource(Res.string.vault_corrupted_title), stringResource(Res.string.vault_corrupted_body)) {
        Txt(stringResource(Res.string.vault_corrupted_confirm, RESET_CONFIRM_WORD), color = Garrinor.colors.dim, fontSize = 12.sp)
        ModalTextField(typed, { typed = it }, RESET_CONFIRM_WORD)
        // trim forgives spaces around the word, but the comparison is case-sensitive and needs an
        // exact match.
        PrimaryButton(stringResource(Res.string.vault_reset_button), onReset, enabled = typed.trim() == RESET_CONFIRM_WORD)
    }
}

/** Forgotten password: erase the vault on this device (the sync sign-in it keeps goes with it). */
@Composable
internal fun DesktopResetScreen(onSubmit: (ResetScope?) -> Unit, onBack: () -> Unit) {
    GateCard("restart_alt", stringResource(Res.string.vault_reset_title), stringResource(Res.string.vault_reset_body)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton(stringResource(Res.string.vault_reset_back), onBack)
            // Erase always passes ResetScope.ThisDevice. Back calls onBack and passes no scope.
            PrimaryButton(stringResource(Res.string.vault_reset_button), { onSubmit(ResetScope.ThisDevice) })
        }
    }
}
