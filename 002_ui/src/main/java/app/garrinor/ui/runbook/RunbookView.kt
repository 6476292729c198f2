/*
 * Draws a session's runbook pane in Compose, top to bottom: the panel for the live run, then the
 * saved runbooks, then past runs read from the vault run store. One remembered `editing` value
 * switches the whole view between these lists and the runbook editor, so opening or closing the
 * editor is only a write to that state. History rows find their runbook's label in the manager by
 * id. HistoryRow turns each record's outcome, duration, start time and host progress into a title
 * line and a detail line.
 */
package app.garrinor.ui.runbook

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.jetbrains.compose.resources.stringResource

import app.garrinor.shared.runbook.RunbookRunOutcome
import app.garrinor.shared.runbook.RunbookRunRecord
import app.garrinor.shared.runbook.VaultRunbookRunStore
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.runbook_duration_minutes
import app.garrinor.ui.generated.resources.runbook_duration_seconds
import app.garrinor.ui.generated.resources.runbook_edit
import app.garrinor.ui.generated.resources.runbook_empty
import app.garrinor.ui.generated.resources.runbook_history_deleted
import app.garrinor.ui.generated.resources.runbook_history_empty
import app.garrinor.ui.generated.resources.runbook_history_title
import app.garrinor.ui.generated.resources.runbook_new
import app.garrinor.ui.generated.resources.runbook_panel_progress
import app.garrinor.ui.generated.resources.runbook_phase_done
import app.garrinor.ui.generated.resources.runbook_phase_done_failures
import app.garrinor.ui.generated.resources.runbook_phase_stopped
import app.garrinor.ui.generated.resources.runbook_section
import app.garrinor.ui.generated.resources.runbook_status_failed
import app.garrinor.ui.generated.resources.runbook_step_count
import app.garrinor.ui.generated.resources.runbook_step_n
import app.garrinor.ui.generated.resources.runbook_untitled
import app.garrinor.ui.theme.Garrinor

/**
 * The runbook view of a session: the session's [run] while there is one, the runbooks with their
 * editor, and the run history from [history].
 */
@Composable
fun RunbookView(
    runner: RunbookRunner,
    run: RunbookSessionRun?,
    manager: RunbookManager?,
    history: VaultRunbookRunStore?,
    modifier: Modifier = Modifier,
) {
    // null: the lists; "": a new runbook; otherwise the id being edited.
    var editing by remember { mutableStateOf<String?>(null) }
    // The value is copied into a local val so the null check below can smart-cast it, because a
    // delegated var cannot be smart-cast.
    val editId = editing
    // Without a manager there is nothing to edit, so a set `editing` value is ignored and the
    // lists show instead. The empty-string marker reaches RunbookEditor as a null id.
    if (manager != null && editId != null) {
        RunbookEditor(manager, editId.ifEmpty { null }, onClose = { editing = null }, modifier = modifier)
        // Returning early keeps the lists out of composition while the editor is open. onClose
        // sets `editing` back to null, which brings the lists back on the next recomposition.
        return
    }
    // Everything scrolls as one column, so the run panel, the runbook list and the history share a
    // single scroll position.
    Column(modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        run?.let { RunbookRunPanel(runner, it) }
        if (manager != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Txt(stringResource(Res.string.runbook_section), Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Writing the empty string opens the editor for a new runbook on the next
                // recomposition.
                IconBtn("add", { editing = "" }, tooltip = stringResource(Res.string.runbook_new))
            }
            if (manager.runbooks.isEmpty()) Txt(stringResource(Res.string.runbook_empty), color = Garrinor.colors.faint, fontSize = 12.sp)
            // key(entry.id) ties each row's composition to its runbook id. Reordering or deleting
            // runbooks then cannot carry remembered state over to a neighbouring row.
            for (entry in manager.runbooks) key(entry.id) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable { editing = entry.id }.padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The stored label passes through untrustedLabel before it is shown. A label
                    // that is blank after that shows the untitled string instead.
                    Txt(
                        untrustedLabel(entry.runbook.label).ifBlank { stringResource(Res.string.runbook_untitled) },
                        Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The count is the runbook's current number of steps, e.g. a runbook with 4
                    // steps fills 4 into the step-count string.
                    Txt(stringResource(Res.string.runbook_step_count, entry.runbook.steps.size), color = Garrinor.colors.faint, fontSize = 11.sp)
                    // This button does the same as a click on the row: both set `editing` to the
                    // entry's id.
                    IconBtn("edit", { editing = entry.id }, size = 24, glyphSize = 14.sp, tooltip = stringResource(Res.string.runbook_edit))
                }
            }
        }
        // The history section appears only when a store is given. It is independent of the
        // manager, so past runs still list without one.
        if (history != null) {
            Txt(
                stringResource(Res.string.runbook_history_title),
                Modifier.padding(top = 8.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Read again whenever the run moves on, so a run that just settled shows up.
            val records = remember(history, run, runner.phase) { history.list() }
            // The empty-history string shows alongside the heading, so the section never vanishes
            // once a store exists.
            if (records.isEmpty()) Txt(stringResource(Res.string.runbook_history_empty), color = Garrinor.colors.faint, fontSize = 12.sp)
            for (record in records) key(record.id) {
                // The label is matched by runbook id against the manager's current list. A deleted
                // runbook, or a missing manager, gives null, and HistoryRow then shows the deleted
                // string.
                val label = manager?.runbooks?.firstOrNull { it.id == record.runbookId }?.runbook?.label
                HistoryRow(record, label)
            }
        }
    }
}

/**
 * Built once and shared by every row: a short date-time style in the default locale.
 * DateTimeFormatter is immutable, so one instance serves all recompositions.
 */
private val HISTORY_TIME = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)

/** One past run: what ran where and when, how it ended, and how far it got. */
@Composable
private fun HistoryRow(record: RunbookRunRecord, runbookLabel: String?) {
    // The detail line below uses the monospace font from LocalFonts.
    val mono = LocalFonts.current.mono
    // Each outcome maps to a string and a colour. This `when` is an expression with no else
    // branch, so a new RunbookRunOutcome value will not compile until it is mapped here.
    val (outcome, color) = when (record.outcome) {
        RunbookRunOutcome.DONE -> Res.string.runbook_phase_done to Garrinor.colors.moss
        RunbookRunOutcome.DONE_WITH_FAILURES -> Res.string.runbook_phase_done_failures to Garrinor.colors.amber
        RunbookRunOutcome.FAILED -> Res.string.runbook_status_failed to Garrinor.colors.sunset
        RunbookRunOutcome.STOPPED -> Res.string.runbook_phase_stopped to Garrinor.colors.dim
    }
    // runbookDuration chooses the form. Seconds supplies one text value for the seconds string.
    // Minutes supplies minutes and seconds separately for the minutes string.
    val duration = when (val d = runbookDuration(record.durationMillis)) {
        is RunbookDuration.Seconds -> stringResource(Res.string.runbook_duration_seconds, d.text)
        is RunbookDuration.Minutes -> stringResource(Res.string.runbook_duration_minutes, d.minutes, d.seconds)
    }
    // startedAt is read as epoch milliseconds and shown in the device's default time zone, so the
    // same record can read differently on devices set to other zones.
    val at = HISTORY_TIME.format(Instant.ofEpochMilli(record.startedAt).atZone(ZoneId.systemDefault()))
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Garrinor.colors.surface2).padding(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Txt(
                runbookLabel?.let { untrustedLabel(it) } ?: stringResource(Res.string.runbook_history_deleted),
                Modifier.weight(1f),
                color = Garrinor.colors.textBright,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The outcome text is drawn in the colour chosen above.
            Txt(stringResource(outcome), color = color, fontSize = 11.5.sp)
        }
        // Progress fills stepsDone and stepsTotal from the record's host entry, e.g. 3 and 5 for a
        // run that stopped after three of five steps.
        val progress = stringResource(Res.string.runbook_panel_progress, record.host.stepsDone, record.host.stepsTotal)
        // The failure suffix appears only when the host entry has a failed step number. For
        // example, step 3 gives " · " plus the step-3 string plus " ✕". Without one, orEmpty
        // leaves nothing to append.
        val failed = record.host.failedStepNumber?.let { " · " + stringResource(Res.string.runbook_step_n, it) + " ✕" }.orEmpty()
        Txt(
            "${untrustedLabel(record.host.label)} · $at · $duration · $progress$failed",
            color = Garrinor.colors.faint,
            fontSize = 10.5.sp,
            fontFamily = mono,
        )
    }
}
