/*
 * Holds the rows of a browser's transfers as Compose state, and works out the running summary and
 * the progress figures from them. A row enters as Waiting, turns Active on start and ends Done or
 * Failed. Progress calls in between go to whichever row is active at that moment. The list is
 * replaced as a whole on each change and never edited in place, so the UI always reads one
 * consistent snapshot. Every write and its bookkeeping happen under the object's own monitor.
 */
package app.garrinor.ui.files

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garrinor.shared.files.FileItem
import app.garrinor.ui.sftp.TransferDirection

/** Where a queued transfer stands. */
sealed interface TransferStatus {
    data object Waiting : TransferStatus
    data object Active : TransferStatus
    data object Done : TransferStatus
    data class Failed(val failure: FileTransferFailure) : TransferStatus
}

/** Whether the transfer has ended, well or not. */
val TransferStatus.isFinished: Boolean
    get() = this is TransferStatus.Done || this is TransferStatus.Failed

/**
 * One row of the queue. [name] is the file being copied, file [fileIndex] of [fileCount];
 * [transferred] of its [total] bytes are done, [bytesDone] over the whole job in [elapsedMillis].
 */
data class TransferEntry(
    val id: Long,
    val name: String,
    val direction: TransferDirection,
    val status: TransferStatus = TransferStatus.Waiting,
    val fileIndex: Int = 0,
    val fileCount: Int = 0,
    val transferred: Long = 0,
    val total: Long = 0,
    val bytesDone: Long = 0,
    val elapsedMillis: Long = 0,
)

/** The queue at a glance: the transfer running, if any, and how many wait behind it. */
data class TransferState(val running: TransferEntry? = null, val waiting: Int = 0)

/**
 * The transfers of one file browser, oldest first, as Compose state. One runs at a time: [step]
 * and [fileFinished] report on the one [start] began. Progress arrives from I/O threads, so every
 * change is made under the queue's lock.
 */
@Stable
class TransferQueue(private val now: () -> Long) {
    /**
     * Replacing the list rather than mutating it is what makes Compose notice each change.
     */
    var list: List<TransferEntry> by mutableStateOf(emptyList())
        private set

    val latest: TransferState
        get() = list.let { all -> TransferState(all.firstOrNull { it.status == TransferStatus.Active }, all.count { it.status == TransferStatus.Waiting }) }

    val hasWork: Boolean get() = list.any { !it.status.isFinished }

    private var nextId = 1L
    /**
     * The row that progress reports go to; null between jobs, when step does nothing.
     */
    private var activeId: Long? = null
    private var startedAt = 0L
    /**
     * Bytes of the files the running job has already finished, added to the current file's count
     * in step.
     */
    private var finishedBytes = 0L

    /** Adds a waiting row; its id. */
    fun enqueue(direction: TransferDirection, name: String): Long = synchronized(this) {
        val id = nextId++
        list = list + TransferEntry(id, name, direction)
        id
    }

    /** The job of [id] begins. */
    fun start(id: Long) = synchronized(this) {
        // The clock and the finished bytes are reset per job, so elapsed time and bytesDone always
        // count from this job's start.
        activeId = id
        startedAt = now()
        finishedBytes = 0
        update(id) { it.copy(status = TransferStatus.Active) }
    }

    /** The job of [id] ended well. */
    fun finish(id: Long) = end(id, TransferStatus.Done)

    /** The job of [id] ended, or will never start, with [failure]. */
    fun abandon(id: Long, failure: FileTransferFailure) = end(id, TransferStatus.Failed(failure))

    private fun end(id: Long, status: TransferStatus) = synchronized(this) {
        // Clears the active id only if it is still this job, so ending some other row leaves the
        // running one's progress in place.
        if (activeId == id) activeId = null
        update(id) { it.copy(status = status) }
    }

    /** The running job copies [name], file [fileIndex] of [fileCount], [transferred] of [total] bytes. */
    fun step(name: String, fileIndex: Int, fileCount: Int, transferred: Long, total: Long) = synchronized(this) {
        // Progress that arrives with no job running is ignored.
        val id = activeId ?: return
        val elapsed = now() - startedAt
        // bytesDone adds the current file to those already finished: after a 100-byte file, 20
        // bytes into the next gives 120.
        update(id) {
            it.copy(
                name = name,
                fileIndex = fileIndex,
                fileCount = fileCount,
                transferred = transferred,
                total = total,
                bytesDone = finishedBytes + transferred,
                elapsedMillis = elapsed,
            )
        }
    }

    /** The running job finished a file of [size] bytes. */
    fun fileFinished(size: Long) = synchronized(this) { finishedBytes += size }

    /** A moved source that stayed behind gets its own failed row, in the running job's direction. */
    fun noteRemovalFailure(item: FileItem) = synchronized(this) {
        // Takes the direction of the running row; with no row running it falls back to Upload.
        val direction = list.firstOrNull { it.id == activeId }?.direction ?: TransferDirection.Upload
        val id = enqueue(direction, item.name)
        update(id) { it.copy(status = TransferStatus.Failed(FileTransferFailure.DeleteSource)) }
    }

    /**
     * A dismissed row is gone, so later updates for its id find nothing to change.
     */
    fun dismiss(id: Long) = synchronized(this) { list = list.filterNot { it.id == id } }

    private fun update(id: Long, change: (TransferEntry) -> TransferEntry) {
        list = list.map { if (it.id == id) change(it) else it }
    }
}
