/*
 * Edits one runbook as an in-memory draft and hands it to the manager only on save. The runbook is
 * looked up by id once and copied into a RunbookDraft, and every field edit replaces the draft
 * with a copy, so each recomposition redraws from that single state. Tags are edited as one
 * comma-separated string held apart from the draft and split only when saving. StepForm draws each
 * step and reports a whole replacement step back by index, while the editor owns the step list and
 * the completeness check that gates Save.
 */
package app.garrinor.ui.runbook

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import app.garrinor.shared.runbook.RunbookStep
import app.garrinor.shared.runbook.RunbookTransferDirection
import app.garrinor.ui.design.CancelButton
import app.garrinor.ui.design.DropdownField
import app.garrinor.ui.design.FormField
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.ToggleRow
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.runbook_add_step
import app.garrinor.ui.generated.resources.runbook_delete
import app.garrinor.ui.generated.resources.runbook_description
import app.garrinor.ui.generated.resources.runbook_download
import app.garrinor.ui.generated.resources.runbook_edit
import app.garrinor.ui.generated.resources.runbook_field_command
import app.garrinor.ui.generated.resources.runbook_field_group
import app.garrinor.ui.generated.resources.runbook_field_label
import app.garrinor.ui.generated.resources.runbook_field_local_path
import app.garrinor.ui.generated.resources.runbook_field_remote_path
import app.garrinor.ui.generated.resources.runbook_field_step_title
import app.garrinor.ui.generated.resources.runbook_field_tags
import app.garrinor.ui.generated.resources.runbook_interactive
import app.garrinor.ui.generated.resources.runbook_kind_command
import app.garrinor.ui.generated.resources.runbook_kind_transfer
import app.garrinor.ui.generated.resources.runbook_new
import app.garrinor.ui.generated.resources.runbook_policy_confirm_writes
import app.garrinor.ui.generated.resources.runbook_policy_stop_on_failure
import app.garrinor.ui.generated.resources.runbook_remove_step
import app.garrinor.ui.generated.resources.runbook_save
import app.garrinor.ui.generated.resources.runbook_step_n
import app.garrinor.ui.generated.resources.runbook_upload
import app.garrinor.ui.generated.resources.runbook_write
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.theme.Garrinor

/**
 * The runbook form: [runbookId]'s runbook, or a new one when it is null (or no longer there).
 * Saving and deleting go through [manager]; [onClose] leaves the form.
 */
@Composable
fun RunbookEditor(manager: RunbookManager, runbookId: String?, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered per runbookId, so a later change to the manager's list does not refresh the form;
    // a null id, or one not in the list, gives null, which means a new runbook.
    val saved = remember(runbookId) { manager.runbooks.firstOrNull { it.id == runbookId }?.runbook }
    // Keyed on saved, so opening another runbook discards the draft; a new runbook starts with a
    // blank label and one empty command step.
    var draft by remember(saved) {
        mutableStateOf(
            saved?.let { RunbookDraft(it.id, it.label, it.description, it.steps, it.tags, it.policy, it.group) }
                ?: RunbookDraft(label = "", steps = listOf(RunbookStep.Command(""))),
        )
    }
    // Held as raw text apart from the draft: tags db and prod show as "db, prod", and the text is
    // split back into tags only on save.
    var tags by remember(saved) { mutableStateOf(saved?.tags.orEmpty().joinToString(", ")) }
    // Save needs a non-blank label, at least one step, and every step complete, so removing the
    // last step disables it.
    val complete = draft.label.isNotBlank() && draft.steps.isNotEmpty() && draft.steps.all { it.isComplete() }

    Column(modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        Txt(
            stringResource(if (saved == null) Res.string.runbook_new else Res.string.runbook_edit),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        FormField(stringResource(Res.string.runbook_field_label)) {
            ModalTextField(draft.label, { draft = draft.copy(label = it) }, "")
        }
        FormField(stringResource(Res.string.runbook_description)) {
            ModalTextField(draft.description, { draft = draft.copy(description = it) }, "", singleLine = false)
        }
        FormField(stringResource(Res.string.runbook_field_group)) {
            // Emptying the group field stores an empty string, not null.
            ModalTextField(draft.group.orEmpty(), { draft = draft.copy(group = it) }, "")
        }
        FormField(stringResource(Res.string.runbook_field_tags)) { ModalTextField(tags, { tags = it }, "") }
        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ToggleRow(
                stringResource(Res.string.runbook_policy_confirm_writes),
                draft.policy.confirmWrites,
                { draft = draft.copy(policy = draft.policy.copy(confirmWrites = !draft.policy.confirmWrites)) },
            )
            ToggleRow(
                stringResource(Res.string.runbook_policy_stop_on_failure),
                draft.policy.stopOnFailure,
                { draft = draft.copy(policy = draft.policy.copy(stopOnFailure = !draft.policy.stopOnFailure)) },
            )
        }
        // The callbacks capture the step's index and read draft when invoked: onChange swaps the
        // step at that index in a copied list, and onRemove drops it, so the steps below move up
        // one and are renumbered.
        draft.steps.forEachIndexed { index, step ->
            StepForm(
                index,
                step,
                onChange = { changed -> draft = draft.copy(steps = draft.steps.toMutableList().also { it[index] = changed }) },
                onRemove = { draft = draft.copy(steps = draft.steps.filterIndexed { i, _ -> i != index }) },
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Adds an empty command step at the end, which keeps Save disabled until its command
            // is filled in.
            GhostButton(
                stringResource(Res.string.runbook_add_step),
                { draft = draft.copy(steps = draft.steps + RunbookStep.Command("")) },
                icon = "add",
            )
            // Delete appears only for a runbook that was found; it removes the runbook by its id
            // and closes the form at once, with no confirmation here.
            if (saved != null) {
                GhostButton(
                    stringResource(Res.string.runbook_delete),
                    {
                        manager.delete(saved.id)
                        onClose()
                    },
                    color = Garrinor.colors.sunset,
                )
            }
            CancelButton(stringResource(Res.string.shell_cancel), onClose)
            // Save writes the draft with the tag text split at each comma and nothing trimmed
            // here, so "db, prod" passes "db" and " prod", and then the form closes. It is enabled
            // only while complete is true.
            PrimaryButton(
                stringResource(Res.string.runbook_save),
                {
                    manager.save(draft.copy(tags = tags.split(',')))
                    onClose()
                },
                enabled = complete,
            )
        }
    }
}

/** A step can be saved once it says what to run or what to copy where. */
private fun RunbookStep.isComplete(): Boolean = when (this) {
    is RunbookStep.Command -> command.isNotBlank()
    is RunbookStep.Transfer -> localPath.isNotBlank() && remotePath.isNotBlank()
}

/**
 * One bordered card per step, numbered from 1. It never changes the step it is given: every edit
 * builds a new step and passes it to onChange.
 */
@Composable
private fun StepForm(index: Int, step: RunbookStep, onChange: (RunbookStep) -> Unit, onRemove: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .border(1.dp, Garrinor.colors.line, RoundedCornerShape(8.dp))
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Txt(stringResource(Res.string.runbook_step_n, index + 1), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            IconBtn("delete", onRemove, tooltip = stringResource(Res.string.runbook_remove_step))
        }
        // The kind shown comes from the step's class; no separate kind is stored.
        val kind = if (step is RunbookStep.Transfer) RunbookStepKind.TRANSFER else RunbookStepKind.COMMAND
        // Switching the kind keeps the title and starts the other kind's fields empty.
        DropdownField(
            kind,
            RunbookStepKind.entries,
            {
                stringResource(if (it == RunbookStepKind.COMMAND) Res.string.runbook_kind_command else Res.string.runbook_kind_transfer)
            },
            { picked ->
                if (picked != kind) {
                    // Picking the kind already shown does nothing, so a same-kind pick never
                    // clears the fields; a new transfer starts as an upload.
                    onChange(
                        if (picked == RunbookStepKind.COMMAND) RunbookStep.Command("", step.title)
                        else RunbookStep.Transfer(RunbookTransferDirection.UPLOAD, "", "", step.title),
                    )
                }
            },
            Modifier.padding(top = 6.dp),
        )
        FormField(stringResource(Res.string.runbook_field_step_title)) {
            // copy exists on each step class, so each kind is copied on its own; the when has no
            // else, so a new step kind must be handled here.
            ModalTextField(step.title, {
                onChange(
                    when (step) {
                        is RunbookStep.Command -> step.copy(title = it)
                        is RunbookStep.Transfer -> step.copy(title = it)
                    },
                )
            }, "")
        }
        when (step) {
            is RunbookStep.Command -> {
                FormField(stringResource(Res.string.runbook_field_command)) {
                    // The placeholder's dollar sign is escaped so that the hint shows
                    // ${{vault:NAME}} as written instead of Kotlin reading it as a string
                    // template.
                    ModalTextField(step.command, { onChange(step.copy(command = it)) }, "\${{vault:NAME}}")
                }
                Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Write and interactive are flags on the command step, each toggled by copying
                    // the step with the value inverted.
                    ToggleRow(stringResource(Res.string.runbook_write), step.write, { onChange(step.copy(write = !step.write)) })
                    ToggleRow(
                        stringResource(Res.string.runbook_interactive),
                        step.interactive,
                        { onChange(step.copy(interactive = !step.interactive)) },
                    )
                }
            }
            is RunbookStep.Transfer -> {
                // Changing the direction keeps both paths.
                DropdownField(
                    step.direction,
                    RunbookTransferDirection.entries,
                    {
                        stringResource(if (it == RunbookTransferDirection.UPLOAD) Res.string.runbook_upload else Res.string.runbook_download)
                    },
                    { onChange(step.copy(direction = it)) },
                    Modifier.padding(top = 10.dp),
                )
                // A transfer is complete only when both paths are non-blank, so leaving either
                // field blank keeps Save disabled.
                FormField(stringResource(Res.string.runbook_field_local_path)) {
                    ModalTextField(step.localPath, { onChange(step.copy(localPath = it)) }, "")
                }
                FormField(stringResource(Res.string.runbook_field_remote_path)) {
                    ModalTextField(step.remotePath, { onChange(step.copy(remotePath = it)) }, "")
                }
            }
        }
    }
}
