/*
 * Renders a height-capped, scrollable strip of file transfers, one row per TransferEntry, and
 * passes a spoken summary of the queue to StatusAnnouncer. TransferQueueStrip announces first and
 * then draws nothing more for an empty list; otherwise each entry becomes a TransferQueueRow keyed
 * by its id. Each row works out its icon, colours, meter fraction and trailing text from the
 * entry's status, and a failure outranks every other state. Dismissal hands the entry id back
 * through onDismiss, and active rows get an empty placeholder instead of a button.
 * transferTailText and transferQueueAnnouncement build the localized strings from the same status
 * checks.
 */
package app.garrinor.ui.sftp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import app.garrinor.ui.design.HLine
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.MeterBar
import app.garrinor.ui.design.StatusAnnouncer
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.files.TransferEntry
import app.garrinor.ui.files.TransferStatus
import app.garrinor.ui.files.isFinished
import app.garrinor.ui.files.transferDisplayName
import app.garrinor.ui.files.transferFailureText
import app.garrinor.ui.forward.humanRate
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ftail_transfer_counter
import app.garrinor.ui.generated.resources.sftp_meta_joined
import app.garrinor.ui.generated.resources.sftp_queue_backlog
import app.garrinor.ui.generated.resources.sftp_queue_cancel
import app.garrinor.ui.generated.resources.sftp_queue_clear
import app.garrinor.ui.generated.resources.sftp_queue_done
import app.garrinor.ui.generated.resources.sftp_queue_progress
import app.garrinor.ui.generated.resources.sftp_queue_state
import app.garrinor.ui.generated.resources.sftp_queue_waiting
import app.garrinor.ui.theme.Garrinor

/**
 * Past this height the column scrolls instead of growing.
 */
private val QUEUE_MAX_HEIGHT = 116.dp
/**
 * A fixed name width lines the meter bars up across rows, since the bar takes whatever width is
 * left.
 */
private val QUEUE_NAME_WIDTH = 180.dp
/**
 * Capping the tail makes long failure text ellipsize instead of squeezing the meter bar to
 * nothing.
 */
private val QUEUE_TAIL_MAX_WIDTH = 220.dp

@Composable
fun TransferQueueStrip(
    queue: List<TransferEntry>,
    mono: FontFamily,
    onDismiss: (Long) -> Unit,
) {
    // Announced even when the queue is empty, so screen readers hear the change.
    StatusAnnouncer(transferQueueAnnouncement(queue))
    // The return comes after the announcement, so emptying the queue still updates the spoken
    // state but draws no divider or column.
    if (queue.isEmpty()) return
    HLine()
    Column(
        Modifier.fillMaxWidth()
            .background(Garrinor.colors.surface)
            .heightIn(max = QUEUE_MAX_HEIGHT)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for (entry in queue) {
            // key(id): keeps each row's state with its entry when rows move.
            key(entry.id) { TransferQueueRow(entry, mono, onDismiss) }
        }
    }
}

@Composable
private fun TransferQueueRow(
    entry: TransferEntry,
    mono: FontFamily,
    onDismiss: (Long) -> Unit,
) {
    // failed holds the failure value and is non-null only for Failed, so the checks below test it
    // before done, waiting or active.
    val done = entry.status is TransferStatus.Done
    val failed = (entry.status as? TransferStatus.Failed)?.failure
    val active = entry.status is TransferStatus.Active
    val waiting = entry.status is TransferStatus.Waiting
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The error glyph replaces the direction arrow on failure, and active rows take the teal
        // of the final else branch.
        Sym(
            when {
                failed != null -> "error"
                entry.direction == TransferDirection.Upload -> "upload"
                else -> "download"
            },
            15.sp,
            when {
                failed != null -> Garrinor.colors.sunset
                done -> Garrinor.colors.moss
                waiting -> Garrinor.colors.dim
                else -> Garrinor.colors.teal
            },
        )
        val rowName = transferDisplayName(entry.name)
        // A multi-file job shows its position through the counter format, for example file 2 of 3
        // with fileIndex 2 and fileCount 3, while a single file shows only its name.
        Txt(
            if (entry.fileCount > 1) {
                stringResource(
                    Res.string.ftail_transfer_counter,
                    rowName,
                    entry.fileIndex,
                    entry.fileCount,
                )
            } else {
                rowName
            },
            Modifier.width(QUEUE_NAME_WIDTH),
            when {
                active -> Garrinor.colors.textBright
                else -> Garrinor.colors.dim
            },
            fontSize = 11.5.sp,
            fontFamily = mono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // pct is nullable, and a null value draws an empty bar; Done forces a full bar whatever
        // pct says, and pct 45 gives fraction 0.45.
        val pct = transferPercent(entry.transferred, entry.total)
        MeterBar(
            fraction = if (done) 1f else (pct ?: 0) / 100f,
            color = when {
                failed != null -> Garrinor.colors.sunset
                done -> Garrinor.colors.moss
                else -> Garrinor.colors.cyan
            },
            modifier = Modifier.weight(1f),
        )
        Txt(
            transferTailText(entry),
            Modifier.widthIn(max = QUEUE_TAIL_MAX_WIDTH),
            when {
                failed != null -> Garrinor.colors.sunset
                done -> Garrinor.colors.moss
                else -> Garrinor.colors.dim
            },
            fontSize = 11.sp,
            fontFamily = mono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (active) {
            // Active transfers can't be dismissed; keep the column aligned.
            Box(Modifier.size(22.dp))
        } else {
            IconBtn(
                "close",
                { onDismiss(entry.id) },
                size = 22,
                glyphSize = 14.sp,
                // Waiting jobs are cancelled, the others cleared; the label
                // tells a screen reader which.
                tooltip = stringResource(
                    if (waiting) {
                        Res.string.sftp_queue_cancel
                    } else {
                        Res.string.sftp_queue_clear
                    },
                    rowName,
                ),
            )
        }
    }
}

@Composable
private fun transferTailText(entry: TransferEntry): String {
    // The branches run in precedence order: failure text, then done, then waiting, and progress
    // for anything else.
    val failed = (entry.status as? TransferStatus.Failed)?.failure
    return when {
        failed != null -> transferFailureText(failed)
        entry.status is TransferStatus.Done -> stringResource(Res.string.sftp_queue_done)
        entry.status is TransferStatus.Waiting -> stringResource(Res.string.sftp_queue_waiting)
        else -> {
            // speed is null when transferSpeed gives no rate, and in that case nothing is appended
            // to the progress text.
            val speed = transferSpeed(entry.bytesDone, entry.elapsedMillis)?.let { humanRate(it) }
            val pct = transferPercent(entry.transferred, entry.total)
            // With a known percent the text shows the percent plus the transferred and total
            // sizes; without one it shows only the transferred size.
            val progress = if (pct != null) {
                stringResource(
                    Res.string.sftp_queue_progress,
                    pct,
                    humanSize(entry.transferred),
                    humanSize(entry.total),
                )
            } else {
                humanSize(entry.transferred)
            }
            // When both are present, the joined format puts progress first and speed second.
            if (speed != null) stringResource(Res.string.sftp_meta_joined, progress, speed) else progress
        }
    }
}

/** Spoken queue state: the last finished row and the waiting backlog.
 *  Empty when there is nothing to report. */
@Composable
fun transferQueueAnnouncement(queue: List<TransferEntry>): String {
    // lastOrNull takes the finished entry that comes last in list order, so only one completion is
    // spoken even when several rows are finished.
    val lastFinished = queue.lastOrNull { it.status.isFinished }?.let { entry ->
        stringResource(
            Res.string.sftp_queue_state,
            transferDisplayName(entry.name),
            outcomeText(entry.status),
        )
    }
    // The backlog stays empty when nothing waits, and the filter then drops it from the join.
    val waiting = queue.count { it.status is TransferStatus.Waiting }
    val backlog = if (waiting > 0) stringResource(Res.string.sftp_queue_backlog, waiting) else ""
    // With a finished row and 2 waiting, the result is the state text, then ". ", then the backlog
    // text; with neither, the result is an empty string.
    return listOfNotNull(lastFinished, backlog).filter { it.isNotEmpty() }.joinToString(". ")
}

/**
 * Only called for finished entries: Failed gives its failure text, and any other finished status
 * falls back to the done text.
 */
@Composable
private fun outcomeText(status: TransferStatus): String =
    (status as? TransferStatus.Failed)?.let { transferFailureText(it.failure) }
        ?: stringResource(Res.string.sftp_queue_done)
