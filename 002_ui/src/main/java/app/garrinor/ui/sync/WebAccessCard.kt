/*
 * Shows whether the linked account has web access turned on, and lets the user set, change or turn
 * off its password. A LaunchedEffect asks the sync coordinator for the state whenever the reload
 * counter changes. The form, the outcome of the last change and a busy flag are held in remembered
 * state. Saving and turning off each launch a call on the composition's scope. That call is handed
 * busy, result, editing, checked and reload, so it can report its outcome and trigger a fresh
 * read.
 */
package app.garrinor.ui.sync

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.generated.resources.web_access_change
import app.garrinor.ui.generated.resources.web_access_confirm
import app.garrinor.ui.generated.resources.web_access_failed
import app.garrinor.ui.generated.resources.web_access_mismatch
import app.garrinor.ui.generated.resources.web_access_not_connected
import app.garrinor.ui.generated.resources.web_access_off
import app.garrinor.ui.generated.resources.web_access_on
import app.garrinor.ui.generated.resources.web_access_password
import app.garrinor.ui.generated.resources.web_access_save
import app.garrinor.ui.generated.resources.web_access_saved
import app.garrinor.ui.generated.resources.web_access_set
import app.garrinor.ui.generated.resources.web_access_too_long
import app.garrinor.ui.generated.resources.web_access_too_short
import app.garrinor.ui.generated.resources.web_access_turn_off
import app.garrinor.ui.generated.resources.web_access_unknown
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.vault.SecretField
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Settings › Sync › Web access: whether the account has a web password, and setting, changing or
 * clearing it. The state is read again after each change ([checked] false until it is).
 */
@Composable
fun WebAccessCard(sync: SyncCoordinator) {
    val scope = rememberCoroutineScope()
    // While set, the Save button is disabled and Turn off taps are ignored.
    val busy = remember { mutableStateOf(false) }
    // Null hides the outcome line. Opening the form resets it, so an old outcome is not shown
    // under a new form.
    val result = remember { mutableStateOf<WebAccessChange?>(null) }
    val editing = remember { mutableStateOf(false) }
    val checked = remember { mutableStateOf(false) }
    // Serves only as a key for the LaunchedEffect below: any new value restarts it and rereads the
    // state.
    val reload = remember { mutableStateOf(0) }
    // Null means the state could not be read. It shows as "unknown" once checked, and the buttons
    // treat it like false: the label reads Set and no Turn off is offered.
    var enabled by remember { mutableStateOf<Boolean?>(null) }
    var form by remember { mutableStateOf(WebPasswordForm()) }
    // Keyed on the coordinator and the counter, so either a new coordinator or a bumped counter
    // runs the read again. Checked becomes true after the read returns, even when the answer is
    // null.
    LaunchedEffect(sync, reload.value) {
        enabled = sync.webAccessEnabled()
        checked.value = true
    }

    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .border(1.dp, Garrinor.colors.cyan08, RoundedCornerShape(9.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Nothing is shown until the first read finishes, so the card never shows a state before
        // it has one.
        if (checked.value) {
            val state = when (enabled) {
                true -> Res.string.web_access_on
                false -> Res.string.web_access_off
                null -> Res.string.web_access_unknown
            }
            Txt(stringResource(state), color = Garrinor.colors.dim, fontSize = 12.sp)
        }
        if (editing.value) {
            SecretField(form.password, { form = form.copy(password = it) }, stringResource(Res.string.web_access_password))
            SecretField(form.confirm, { form = form.copy(confirm = it) }, stringResource(Res.string.web_access_confirm))
            // Only the first problem in this order is shown. For example, a short password with a
            // blank confirmation shows only "too short".
            val problem = when {
                form.tooShort -> Res.string.web_access_too_short
                form.tooLong -> Res.string.web_access_too_long
                form.mismatch -> Res.string.web_access_mismatch
                else -> null
            }
            problem?.let { Txt(stringResource(it), color = Garrinor.colors.amber, fontSize = 11.5.sp) }
        }
        // The result is bound to r so the Failed reason can be read. It is wrapped in
        // SyncStatus.Failed to reuse the sync failure wording.
        when (val r = result.value) {
            WebAccessChange.Success -> Txt(stringResource(Res.string.web_access_saved), color = Garrinor.colors.moss, fontSize = 11.5.sp)
            WebAccessChange.NotConnected -> Txt(stringResource(Res.string.web_access_not_connected), color = Garrinor.colors.amber, fontSize = 11.5.sp)
            is WebAccessChange.Failed -> Txt(
                stringResource(Res.string.web_access_failed, syncFailureText(SyncStatus.Failed(r.reason))),
                color = Garrinor.colors.sunset, fontSize = 11.5.sp,
            )
            null -> Unit
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (editing.value) {
                PrimaryButton(
                    stringResource(Res.string.web_access_save),
                    {
                        // Busy is set before the launch, so the next recomposition already
                        // disables Save.
                        busy.value = true
                        // The password is copied out before the form is reset. The fields
                        // therefore empty at once, and the typed text goes on only as this char
                        // array.
                        val typed = form.password.toCharArray()
                        form = WebPasswordForm()
                        scope.launch { submitWebAccess(sync, typed, busy, result, editing, checked, reload) }
                    },
                    enabled = form.canSubmit && !busy.value,
                )
                // Cancel drops the typed input but leaves any shown outcome in place.
                CancelButton(stringResource(Res.string.shell_cancel), { editing.value = false; form = WebPasswordForm() })
            } else {
                // The label reads Change only when the state is known to be on; otherwise it reads
                // Set.
                GhostButton(
                    stringResource(if (enabled == true) Res.string.web_access_change else Res.string.web_access_set),
                    { result.value = null; editing.value = true },
                )
                if (enabled == true) {
                    GhostButton(
                        stringResource(Res.string.web_access_turn_off),
                        {
                            // This button is given no enabled state, so this check is what keeps a
                            // second tap from launching a second clear while one is running.
                            if (!busy.value) {
                                busy.value = true
                                scope.launch { clearWebAccess(sync, busy, result, editing, checked, reload) }
                            }
                        },
                        color = Garrinor.colors.sunset,
                    )
                }
            }
        }
    }
}
