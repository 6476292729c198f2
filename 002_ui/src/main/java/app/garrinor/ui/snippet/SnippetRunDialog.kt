/*
 * Draws the dialog that finishes the snippet run the manager holds pending: it shows the command,
 * warns when the run is recorded, and asks for a masked value for each name in the request's
 * missing list. Typed values live in a map local to the dialog and reach the manager only through
 * completeRun when Run is pressed. Cancel and dismissing the card both call dismissRun.
 */
package app.garrinor.ui.snippet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.DialogCard
import org.jetbrains.compose.resources.stringResource

import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.CommandLine
import app.garrinor.ui.design.FormField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.fieldFrame
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.lib_snippets_missing_hint
import app.garrinor.ui.generated.resources.lib_snippets_recording_warning
import app.garrinor.ui.generated.resources.lib_snippets_run
import app.garrinor.ui.generated.resources.lib_snippets_run_named
import app.garrinor.ui.generated.resources.lib_snippets_value_for
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.theme.Garrinor

/**
 * Finishes [SnippetManager.pendingRun]: a hidden field for each vault name the vault lacks, and a
 * warning when the terminal records the secrets. Shows nothing while no run waits.
 */
@Composable
fun SnippetRunDialog(manager: SnippetManager) {
    // A null pending run returns before anything is composed, so the dialog disappears as soon as
    // the manager clears it.
    val request = manager.pendingRun ?: return
    // Keyed on the request, so a new pending run starts with an empty map while the same run keeps
    // what was typed across recompositions. Each keystroke replaces the read-only map with a new
    // one rather than changing it, so the state write itself triggers the recomposition.
    var values by remember(request) { mutableStateOf(mapOf<String, String>()) }
    // The snippet title is passed through untrustedLabel before it is placed in the heading.
    val title = stringResource(Res.string.lib_snippets_run_named, untrustedLabel(request.snippet.title))
    DialogCard(title, manager::dismissRun, maxWidth = 440.dp, spacing = 8.dp) {
        // The command as written: placeholders, never the secrets put in for them.
        CommandLine(request.snippet.command, color = Garrinor.colors.dim)
        // The warning appears only for a recorded run; otherwise only the command and the fields
        // are shown.
        if (request.recording) {
            Txt(stringResource(Res.string.lib_snippets_recording_warning), color = Garrinor.colors.amber, fontSize = 12.sp)
        }
        // There is one field per missing name, in the order the request lists them. Each field
        // reads its value by name, and a name not yet in the map shows as empty.
        for (name in request.missing) {
            FormField(stringResource(Res.string.lib_snippets_value_for, name), uppercase = false) {
                BasicTextField(
                    value = values[name].orEmpty(),
                    onValueChange = { values = values + (name to it) },
                    modifier = Modifier.fieldFrame().fieldName().padding(horizontal = 11.dp, vertical = 10.dp),
                    textStyle = TextStyle(color = Garrinor.colors.text, fontSize = 13.sp),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    cursorBrush = SolidColor(Garrinor.colors.cyan),
                )
            }
        }
        // The hint only appears when there is at least one field to fill.
        if (request.missing.isNotEmpty()) {
            Txt(stringResource(Res.string.lib_snippets_missing_hint), color = Garrinor.colors.faint, fontSize = 11.5.sp)
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CancelButton(stringResource(Res.string.shell_cancel), manager::dismissRun)
            // Run is enabled only when every missing name maps to a non-empty value. With no
            // missing names, all is true on the empty list, so Run is enabled at once and
            // completeRun receives an empty map.
            PrimaryButton(
                stringResource(Res.string.lib_snippets_run),
                { manager.completeRun(values) },
                enabled = request.missing.all { !values[it].isNullOrEmpty() },
            )
        }
    }
}
