/*
 * Runs queued transfer jobs strictly one after another and keeps each one's queue row in step with
 * how it ended. submit adds a row and starts a coroutine that waits its turn on a shared mutex.
 * Until it gets the mutex it stays in a map keyed by row id, and only from there can it be
 * cancelled. Failures are caught inside the job and turned into the queue's failure values by
 * failureOf, so one failing job never cancels the scope or the jobs behind it.
 */
package app.garrinor.ui.files

import app.garrinor.shared.files.FileBrowserException
import app.garrinor.shared.files.FileBrowserFailure
import app.garrinor.shared.sftp.SftpTransferException
import app.garrinor.shared.sftp.SftpTransferStage
import app.garrinor.ui.sftp.TransferDirection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs the jobs of [transfers] in [scope], one at a time in the order they came; the rest wait.
 * A job's failure ends its row with the matching [FileTransferFailure].
 */
class TransferRunner(
    private val scope: CoroutineScope,
    private val transfers: TransferQueue,
) {
    // The mutex hands itself on first come, first served.
    private val turn = Mutex()
    /**
     * Jobs still waiting for the mutex, by row id; guarded by its own monitor because submit and
     * the cancel calls may come from different threads.
     */
    private val waiting = mutableMapOf<Long, Job>()

    /**
     * Queues [block] under a row named [name]; [onFinally] runs after it whatever happens, also
     * when the job is cancelled before it starts.
     */
    fun submit(
        direction: TransferDirection,
        name: String,
        onFinally: suspend () -> Unit,
        block: suspend () -> Unit,
    ) {
        // The row exists before the job does, so even a job cancelled at once has a row to mark.
        val id = transfers.enqueue(direction, name)
        // Started only once it is on the waiting list, so a quick start can't outrun that entry.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                turn.withLock {
                    // A job that holds the mutex leaves the map, so cancelWaiting and
                    // releaseWaiting no longer reach it.
                    synchronized(waiting) { waiting.remove(id) }
                    transfers.start(id)
                    try {
                        block()
                        transfers.finish(id)
                    } catch (e: CancellationException) {
                        transfers.abandon(id, FileTransferFailure.SessionClosed)
                        throw e
                    } catch (e: Exception) {
                        // Any other failure is recorded and swallowed, so the job completes
                        // normally and the mutex passes to the next one.
                        transfers.abandon(id, failureOf(e))
                    }
                }
            } catch (e: CancellationException) {
                // Cancelled while waiting: the row says so, unless it was dismissed.
                transfers.abandon(id, FileTransferFailure.SessionClosed)
                throw e
            } finally {
                // Runs even under cancellation, and its own errors are dropped so they cannot mask
                // how the job ended.
                withContext(NonCancellable) { runCatching { onFinally() } }
            }
        }
        // The job is only started once it is in the map, so its own removal at the head of the
        // block can't run before this insertion.
        synchronized(waiting) { waiting[id] = job }
        job.start()
    }

    /** Runs [action] in the runner's scope, even when that scope's caller moves on. */
    fun release(action: suspend () -> Unit) {
        // NonCancellable lets the action finish even if the scope is cancelled while it runs; its
        // failures are dropped.
        scope.launch { withContext(NonCancellable) { runCatching { action() } } }
    }

    /** Cancels the job of [id] if it has not started. */
    fun cancelWaiting(id: Long) {
        synchronized(waiting) { waiting.remove(id) }?.cancel()
    }

    /** Cancels every job that has not started. */
    fun releaseWaiting() {
        // The map is copied and emptied under the lock, and the jobs are cancelled outside it.
        val jobs = synchronized(waiting) { waiting.values.toList().also { waiting.clear() } }
        jobs.forEach { it.cancel() }
    }
}

/** A failure of a transfer's own planning or set-up, named as the queue shows it. */
internal class TransferFailedException(val failure: FileTransferFailure) : Exception(failure.name)

/** The queue's word for why a job failed. */
internal fun failureOf(e: Throwable): FileTransferFailure =
    when {
        e is TransferFailedException -> e.failure
        /**
         * Only a closed session is picked out among browser errors; every other one falls through
         * to Transfer.
         */
        e is FileBrowserException && e.failure == FileBrowserFailure.SessionClosed -> FileTransferFailure.SessionClosed
        e is SftpTransferException -> when (e.stage) {
            SftpTransferStage.OpenSource -> FileTransferFailure.OpenSource
            SftpTransferStage.OpenTarget -> FileTransferFailure.OpenTarget
            SftpTransferStage.Transfer -> FileTransferFailure.Transfer
        }
        else -> FileTransferFailure.Transfer
    }
