package app.garrinor.ui.runbook

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import app.garrinor.ui.design.CommandLine
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.GarrinorVerticalScrollbar
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.runbook_panel_close
import app.garrinor.ui.generated.resources.runbook_panel_collapse
import app.garrinor.ui.generated.resources.runbook_panel_complete_step
import app.garrinor.ui.generated.resources.runbook_panel_expand
import app.garrinor.ui.generated.resources.runbook_panel_progress
import app.garrinor.ui.generated.resources.runbook_panel_run_step
import app.garrinor.ui.generated.resources.runbook_panel_skip_step
import app.garrinor.ui.generated.resources.runbook_panel_stalled
import app.garrinor.ui.generated.resources.runbook_panel_stop
import app.garrinor.ui.generated.resources.runbook_untitled
import app.garrinor.ui.theme.Garrinor

/**
 * Floating run panel: the ordered checklist with each step's live status, plus
 * the controls for whichever gate the run is parked on.
 *
 * Collapsible: a header row always shows the live state (phase + progress),
 * and the chevron folds the step list and controls away to it. Auto-expands
 * when the live state needs the user back — the run leaves the RUNNING phase
 * or the current step stalls — and when a NEW failure is recorded (signalled
 * by [RunbookSessionRun.steps] failure count), so a collapse choice never
 * hides a failure or a stall that arrived after the panel was folded.
 */
@Composable
fun RunbookRunPanel(
    runner: RunbookRunner,
    run: RunbookSessionRun,
    modifier: Modifier = Modifier,
) {
    // Without a phase or a loaded runbook there is nothing to show, so the panel composes nothing
    // at all, not even the header.
    val phase = runner.phase ?: return
    val rb = runner.runbook ?: return
    val mono = LocalFonts.current.mono
    val collapsed = run.panelCollapsed

    // Expansion trackers live on the per-session run, not in this panel
    // composition, so a recreated panel does not re-expand an overlay the
    // user folded away. A NEW live signal — any phase other than RUNNING, or
    // a stall on the current step — re-expands ONCE; the user folds it
    // afterwards via the chevron.
    val liveSignal = when {
        // The signal carries the step index, so the same phase on a later step is a new signal.
        // For example, "AWAITING_CONFIRM:2" after "AWAITING_CONFIRM:1" expands the panel again.
        phase != RunbookPhase.RUNNING -> "${phase.name}:${run.currentIndex}"
        // getOrNull lets an index outside the step list count as no stall instead of throwing.
        run.steps.getOrNull(run.currentIndex)?.stalled == true -> "stalled:${run.currentIndex}"
        else -> null
    }
    // The key is the signal value, so recomposing with an unchanged signal does not rerun this.
    // The comparison with panelSeenSignal stops a recreated panel from reopening for a signal it
    // has already shown. A null signal leaves the collapse choice alone.
    LaunchedEffect(liveSignal) {
        if (liveSignal != null && liveSignal != run.panelSeenSignal) {
            run.panelCollapsed = false
            run.panelSeenSignal = liveSignal
        }
    }
    // A failure that appears after the panel was folded re-expands it.
    // Value-based: an already-seen failure count is NOT a new event, and a
    // dropping count re-arms the next real failure.
    val failedCount = run.steps.count { it.status == RunbookStepStatus.FAILED }
    // The baseline is written on every change, including a drop. If panelSeenFailures is 2 and the
    // count falls to 0, the baseline becomes 0, so the next 0 → 1 expands the panel. A recreated
    // panel that sees 2 again stays folded.
    LaunchedEffect(failedCount) {
        if (failedCount > run.panelSeenFailures) run.panelCollapsed = false
        run.panelSeenFailures = failedCount
    }
    Column(
        modifier = modifier
            .width(320.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Garrinor.colors.surface2)
            .border(1.dp, Garrinor.colors.lineStrong, RoundedCornerShape(10.dp))
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Header — always visible. Carries the live phase summary and the
        // collapse chevron; it is the one piece that stays even folded.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Sym(
                "checklist",
                size = 16.sp,
                color = runPhaseColor(phase, runner.hadFailures),
            )
            Column(Modifier.weight(1f)) {
                // Keyed on the runbook, so the label goes through untrustedLabel once per runbook
                // and not on every recomposition.
                val title = remember(rb) { untrustedLabel(rb.label) }
                Txt(
                    title.ifBlank { stringResource(Res.string.runbook_untitled) },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Garrinor.colors.textBright,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Counts finished steps against the total, for example 3 of 7. The total includes
                // steps that have not started yet.
                val progress = stringResource(
                    Res.string.runbook_panel_progress,
                    run.finishedCount,
                    run.steps.size,
                )
                Txt(
                    "${runPhaseLabel(phase, runner.hadFailures)} · $progress",
                    fontSize = 11.sp,
                    color = runPhaseColor(phase, runner.hadFailures),
                )
            }
            // The click handler flips the collapsed value captured by this composition, and the
            // next recomposition picks up the new state.
            IconBtn(
                icon = if (collapsed) "expand_less" else "expand_more",
                onClick = { run.panelCollapsed = !collapsed },
                size = 24,
                glyphSize = 16.sp,
                tooltip = stringResource(
                    if (collapsed) Res.string.runbook_panel_expand
                    else Res.string.runbook_panel_collapse,
                ),
            )
        }
        // Kept outside the collapsible part so the scroll position survives a fold.
        val stepsScroll = rememberScrollState()
        // When the panel is folded, nothing below the header is composed. The scroll state above
        // is the only part that persists.
        if (!collapsed) {
            // Steps — the full checklist, scrollable, with each step's
            // one-liner and inline failure. The bounded height keeps a long
            // runbook from growing the panel without limit.
            Box(Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(stepsScroll)
                        // Room for the overlaid scrollbar without it ever
                        // covering step content.
                        .padding(end = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each row is keyed by its step state, so values remembered inside StepRow,
                    // such as the title, stay with their own step if the list changes.
                    run.steps.forEach { state -> key(state) { StepRow(state, mono) } }
                }
                // matchParentSize sizes the scrollbar to the bounded box without adding to its
                // measured height.
                GarrinorVerticalScrollbar(
                    scrollState = stepsScroll,
                    modifier = Modifier.align(Alignment.CenterEnd).matchParentSize()
                        .padding(top = 2.dp, end = 1.dp, bottom = 2.dp),
                )
            }

            // Controls — strictly the current phase's affordances.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each phase gets exactly its own controls. Confirming shows run, skip and stop;
                // RUNNING shows stop; every other phase shows only close.
                when (phase) {
                    RunbookPhase.AWAITING_CONFIRM -> {
                        PrimaryButton(
                            label = stringResource(Res.string.runbook_panel_run_step),
                            onClick = runner::confirmStep,
                        )
                        GhostButton(
                            label = stringResource(Res.string.runbook_panel_skip_step),
                            onClick = runner::skipStep,
                        )
                        GhostButton(
                            label = stringResource(Res.string.runbook_panel_stop),
                            onClick = runner::stop,
                            borderColor = Garrinor.colors.sunset.copy(alpha = 0.3f),
                            color = Garrinor.colors.sunset,
                        )
                    }
                    RunbookPhase.RUNNING -> {
                        val current = run.steps.getOrNull(run.currentIndex)
                        // While running, complete and skip only appear when the current step is
                        // waiting for the user. A missing current step leaves stop as the only
                        // control.
                        if (current?.status == RunbookStepStatus.AWAITING_COMPLETE) {
                            PrimaryButton(
                                label = stringResource(Res.string.runbook_panel_complete_step),
                                onClick = runner::completeStep,
                            )
                            GhostButton(
                                label = stringResource(Res.string.runbook_panel_skip_step),
                                onClick = runner::skipStep,
                            )
                        }
                        GhostButton(
                            label = stringResource(Res.string.runbook_panel_stop),
                            onClick = runner::stop,
                            borderColor = Garrinor.colors.sunset.copy(alpha = 0.3f),
                            color = Garrinor.colors.sunset,
                        )
                    }
                    else -> {
                        GhostButton(
                            label = stringResource(Res.string.runbook_panel_close),
                            onClick = runner::close,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StepRow(state: RunbookStepState, mono: FontFamily) {
    val color = runStatusColor(state.status)
    // These are the two statuses where the step is waiting on the user, and only they get the
    // highlighted background.
    val active = state.status == RunbookStepStatus.AWAITING_CONFIRM ||
        state.status == RunbookStepStatus.AWAITING_COMPLETE
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(7.dp))
            .background(if (active) Garrinor.colors.cyan10 else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Sym(
            name = statusIcon(state.status),
            size = 14.sp,
            color = color,
        )
        Column(Modifier.weight(1f)) {
            val title = remember(state.step) { untrustedLabel(state.step.title) }
            // A blank title is not rendered. The summary line below then moves up to the primary
            // size and colour.
            if (title.isNotBlank()) {
                Txt(
                    title,
                    fontSize = 12.sp,
                    color = Garrinor.colors.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            val summary = summaryLine(state.step)
            CommandLine(
                text = summary,
                color = if (title.isNotBlank()) Garrinor.colors.faint else Garrinor.colors.text,
                fontSize = if (title.isNotBlank()) 10.5.sp else 12.sp,
            )
            if (state.stalled) {
                Txt(stringResource(Res.string.runbook_panel_stalled), fontSize = 10.5.sp, color = Garrinor.colors.amber)
            }
            state.failure?.let {
                Txt(failureText(it), fontSize = 10.5.sp, color = Garrinor.colors.sunset, lineHeight = 14.sp)
            }
        }
        Box(Modifier.padding(top = 1.dp)) {
            // Once an exit code exists, it replaces the status text in the trailing column.
            val exit = state.exitCode
            if (exit != null) {
                Txt(exitCodeText(exit), fontSize = 10.5.sp, color = color, fontFamily = mono)
            } else {
                Txt(stepStatusText(state), fontSize = 10.5.sp, color = color, fontFamily = mono, maxLines = 1)
            }
        }
    }
}

/**
 * There is no else branch, so a new step status will not compile until it has an icon mapped here.
 */
private fun statusIcon(status: RunbookStepStatus): String = when (status) {
    RunbookStepStatus.PENDING -> "radio_button_unchecked"
    RunbookStepStatus.AWAITING_CONFIRM -> "pause_circle"
    RunbookStepStatus.RUNNING -> "play_circle"
    RunbookStepStatus.AWAITING_COMPLETE -> "touch_app"
    RunbookStepStatus.SUCCEEDED -> "check_circle"
    RunbookStepStatus.FAILED -> "error"
    RunbookStepStatus.SKIPPED -> "skip_next"
    RunbookStepStatus.STOPPED -> "stop_circle"
}
