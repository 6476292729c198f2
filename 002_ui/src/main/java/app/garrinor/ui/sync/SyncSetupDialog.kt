/*
 * Hosts one sync sign-in form in two places, a modal card from settings and a full-screen step
 * after a new vault, and defines the card the sync dialogs share. The form takes server, account
 * and password, calls the coordinator's setUp in a coroutine, and closes through onDone once the
 * status becomes Online after its own submit. While the status is NeedsPasswordReplaceConfirm, a
 * yes/no question takes the form's place and is answered through cancelPasswordReplace or
 * confirmPasswordReplace. Busy, failure and online views all follow the coordinator's status flow.
 */
package app.garrinor.ui.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.sync.SyncSettings
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.DialogActions
import app.garrinor.ui.design.DialogMessage
import app.garrinor.ui.design.ModalScrim
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.ToggleRow
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.consumeClicks
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.generated.resources.sync_insecure_url_warning
import app.garrinor.ui.generated.resources.sync_onboarding_skip
import app.garrinor.ui.generated.resources.sync_replace_body
import app.garrinor.ui.generated.resources.sync_replace_confirm
import app.garrinor.ui.generated.resources.sync_replace_title
import app.garrinor.ui.generated.resources.sync_setup_account
import app.garrinor.ui.generated.resources.sync_setup_body
import app.garrinor.ui.generated.resources.sync_setup_create
import app.garrinor.ui.generated.resources.sync_setup_password
import app.garrinor.ui.generated.resources.sync_setup_password_hint
import app.garrinor.ui.generated.resources.sync_setup_server
import app.garrinor.ui.generated.resources.sync_setup_sign_in
import app.garrinor.ui.generated.resources.sync_setup_submit_create
import app.garrinor.ui.generated.resources.sync_setup_title
import app.garrinor.ui.generated.resources.sync_setup_working
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.vault.SecretField
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Settings › Sync › Set up sync (or Reconnect): a dialog that closes once sync is online. */
@Composable
fun SyncSetupDialog(sync: SyncCoordinator, onDismiss: () -> Unit) {
    val title = stringResource(Res.string.sync_setup_title)
    ModalScrim(onDismiss = onDismiss, label = title) {
        SyncCard(Modifier.consumeClicks()) {
            Txt(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
            // Both done and cancel dismiss the dialog; only the cancel label differs from the
            // onboarding screen.
            SyncSetupForm(sync, stringResource(Res.string.shell_cancel), onDone = onDismiss, onCancel = onDismiss)
        }
    }
}

/** The sync offer after a new vault: the same form full screen; [onBack] moves on, set up or not. */
@Composable
fun SyncOnboardingScreen(sync: SyncCoordinator, onBack: () -> Unit) {
    // Collected here so the screen can leave by itself when sync is already Online.
    val status by sync.status.collectAsState()
    // Already online (set up in another window): nothing to offer.
    LaunchedEffect(status) { if (syncOnboardingAlreadyOnline(status)) onBack() }
    Box(Modifier.fillMaxSize().background(Garrinor.colors.bg), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 420.dp).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Sym("cloud_sync", 32.sp, Garrinor.colors.cyan)
            Txt(stringResource(Res.string.sync_setup_title), color = Garrinor.colors.textBright, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // Skipping, finishing and cancelling all call onBack, so the screen moves on whatever
            // the outcome.
            SyncSetupForm(sync, stringResource(Res.string.sync_onboarding_skip), onDone = onBack, onCancel = onBack)
        }
    }
}

/**
 * Server, account and password, with "create" or "sign in"; the password-replace question when
 * the coordinator asks it. [onDone] runs once sync is online after a submit.
 */
@Composable
private fun SyncSetupForm(sync: SyncCoordinator, cancelLabel: String, onDone: () -> Unit, onCancel: () -> Unit) {
    val status by sync.status.collectAsState()
    // A saved config prefills server and account and starts in sign-in mode. Without one, the form
    // starts in create mode with the default server.
    val saved = sync.savedConfig
    val scope = rememberCoroutineScope()
    // remember has no keys, so these starting values are read once; a later change to the saved
    // config does not refill the fields.
    var server by remember { mutableStateOf(saved?.serverUrl ?: SyncSettings.defaultServerUrl().orEmpty()) }
    var account by remember { mutableStateOf(saved?.accountId.orEmpty()) }
    var password by remember { mutableStateOf("") }
    var create by remember { mutableStateOf(saved == null) }
    var submitted by remember { mutableStateOf(false) }
    // A replace question left open when the form goes is answered "no".
    DisposableEffect(sync) { SyncOnboardingDisposableEffect(sync) }
    // submitted gates closing, so an Online status before this form was submitted does not call
    // onDone.
    LaunchedEffect(status, submitted) { if (submitted && syncSetupReachedOnline(status)) onDone() }

    val s = status
    // While this question is asked, the form is not drawn at all; the return skips it until the
    // status moves on.
    if (s is SyncStatus.NeedsPasswordReplaceConfirm) {
        Txt(stringResource(Res.string.sync_replace_title), color = Garrinor.colors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        DialogMessage(stringResource(Res.string.sync_replace_body, untrustedLabel(s.accountId)))
        DialogActions {
            CancelButton(stringResource(Res.string.shell_cancel), sync::cancelPasswordReplace)
            // Confirm runs in the form's coroutine scope, so it is cancelled if the form leaves
            // composition before it finishes.
            PrimaryButton(stringResource(Res.string.sync_replace_confirm), { scope.launch { sync.confirmPasswordReplace() } })
        }
        return
    }
    // Busy is compared as a single value; any other status leaves the fields usable.
    val busy = s == SyncStatus.Busy
    // This is the same condition as the button's enabled flag, so a submit from the password field
    // follows it too.
    val submit = {
        if (!busy && server.isNotBlank() && account.isNotBlank() && password.isNotEmpty()) {
            submitted = true
            val typed = password.toCharArray()
            // The field empties at once, and the typed copy is zeroed after setUp returns or
            // throws. After a failed attempt, the password has to be typed again before the button
            // enables.
            password = ""
            scope.launch {
                try {
                    sync.setUp(server, account, typed, create)
                } finally {
                    typed.fill('\u0000')
                }
            }
        }
    }
    DialogMessage(stringResource(Res.string.sync_setup_body))
    Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ModalTextField(server, { server = it }, stringResource(Res.string.sync_setup_server), leadingIcon = "dns", keyboardType = KeyboardType.Uri)
        if (server.trim().startsWith("http://", ignoreCase = true)) {
            Txt(stringResource(Res.string.sync_insecure_url_warning), color = Garrinor.colors.amber, fontSize = 11.5.sp)
        }
        ModalTextField(account, { account = it }, stringResource(Res.string.sync_setup_account), leadingIcon = "person")
        SecretField(password, { password = it }, stringResource(Res.string.sync_setup_password), submit)
        Txt(stringResource(Res.string.sync_setup_password_hint), color = Garrinor.colors.faint, fontSize = 11.5.sp)
        // Flipping create switches the button label between create and sign in, and create is
        // passed as setUp's last argument.
        ToggleRow(stringResource(Res.string.sync_setup_create), create, { create = !create })
    }
    when {
        busy -> DialogMessage(stringResource(Res.string.sync_setup_working))
        // A failure shows only after this form has submitted, so a Failed status from before it
        // opened stays hidden. Busy is checked first and takes precedence.
        submitted && s is SyncStatus.Failed -> Txt(syncFailureText(s), Modifier.padding(top = 8.dp), Garrinor.colors.danger, 12.5.sp)
    }
    DialogActions {
        CancelButton(cancelLabel, onCancel)
        PrimaryButton(
            stringResource(if (create) Res.string.sync_setup_submit_create else Res.string.sync_setup_sign_in),
            submit,
            enabled = !busy && server.isNotBlank() && account.isNotBlank() && password.isNotEmpty(),
        )
    }
}

/** The card the sync dialogs draw on, as the design kit's dialogs look. */
@Composable
internal fun SyncCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The outer 20dp padding is a margin outside the clip, background and border, while the inner
    // 26dp padding sits inside them. The width is capped at 440dp before the column fills it.
    Column(
        modifier
            .widthIn(max = 440.dp)
            .fillMaxWidth()
            .padding(20.dp)
            .clip(shape)
            .background(Garrinor.colors.surfaceDeep)
            .border(1.dp, Garrinor.colors.cyan14, shape)
            .padding(26.dp),
        content = content,
    )
}

