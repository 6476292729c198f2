/*
 * Turns selections in a local and a remote file pane into queued upload, download and move jobs
 * over one SFTP client, and opens editors on single files. Before a job is queued, its top-level
 * names are checked against the destination listing and against names already claimed by queued
 * jobs. Any collision becomes an overwrite question; these wait in a first-in, first-out line and
 * are shown one at a time. Accepted jobs go through submit, which records the claimed names until
 * the job's finally step runs. Multi-file jobs build a plan, create its directories, then copy its
 * files one by one while reporting progress to the shared transfer queue.
 */
package app.garrinor.ui.files

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garrinor.shared.files.FileBrowserException
import app.garrinor.shared.files.FileContentBrowser
import app.garrinor.shared.files.FileItem
import app.garrinor.shared.files.FileItemType
import app.garrinor.shared.files.LocalFileBrowser
import app.garrinor.shared.files.SftpFileBrowser
import app.garrinor.shared.sftp.SftpClient
import app.garrinor.ui.sftp.DownloadTarget
import app.garrinor.ui.sftp.TransferDirection
import app.garrinor.ui.sftp.UploadSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates uploads, downloads and moves between the local and remote file panes.
 */
@Stable
class TransferCoordinator(
    private val sftp: SftpClient,
    val local: FilePaneController,
    private val localBrowser: FileContentBrowser,
    val remote: FilePaneController,
    private val remoteBrowser: FileContentBrowser,
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    // The runner is built on this same queue, so progress recorded here through transfers is what
    // queue and transfer expose.
    private val transfers = TransferQueue(now)
    private val runner = TransferRunner(scope, transfers)

    val queue: List<TransferEntry> get() = transfers.list
    val transfer: TransferState get() = transfers.latest

    // Always mirrors the head of conflicts, or null when none wait; only ask, resolveOverwrite and
    // releaseQueued change it.
    var overwrite: OverwriteConflict? by mutableStateOf(null)
        private set
    private val conflicts = ArrayDeque<OverwriteConflict>()

    // Only shows the new conflict when nothing is on screen. With A already showing, asking B
    // leaves the deque as [A, B] and overwrite on A.
    private fun ask(conflict: OverwriteConflict) {
        conflicts.add(conflict)
        if (overwrite == null) overwrite = conflict
    }

    // The next question is shown before the answered callback runs, so a callback that asks again
    // lands behind the ones already waiting. With nothing pending, this does nothing.
    fun resolveOverwrite(overwrite: Boolean) {
        val pending = conflicts.removeFirstOrNull() ?: return
        this.overwrite = conflicts.firstOrNull()
        if (overwrite) pending.proceed() else pending.cancel()
    }

    // Holds one entry per submitted job until that job's finally step. planned() unions the names
    // for one directory: jobs into /a writing {x} and {x, y} give {x, y}.
    private val plannedWrites = mutableListOf<PlannedWrite>()
    private fun planned(dir: String): Set<String> =
        plannedWrites.filter { it.dir == dir }.flatMapTo(linkedSetOf()) { it.names }

    // The entry is enqueued only to be abandoned at once, so the refusal still appears in the
    // queue; the staged source is released through the runner.
    private fun refuse(source: UploadSource, failure: FileTransferFailure) {
        transfers.abandon(transfers.enqueue(TransferDirection.Upload, source.name), failure)
        runner.release { source.cleanup() }
    }

    private val editorWrites = Mutex()

    // Takes and drops the lock straight away, so it suspends until any editor write in progress
    // has finished.
    suspend fun awaitEditorWrites() = editorWrites.withLock { }

    // True while the queue has work or an editor holds the write lock.
    val writeInFlight: Boolean get() = transfers.hasWork || editorWrites.isLocked

    fun openEditor(fromLocal: Boolean, item: FileItem, readOnly: Boolean): FileEditController? {
        val pane = if (fromLocal) local else remote
        // Unsafe names get no editor, before any browser is touched.
        if (item.name.isUnsafeListingName()) return null
        val browser = if (fromLocal) localBrowser else remoteBrowser
        // The path is rebuilt from the pane's current directory and the item name, not taken from
        // item.path.
        val qualified = item.copy(path = childPath(pane.path, item.name))
        // Every editor from this coordinator writes under the same mutex, so saves run one at a
        // time; a successful save reloads the pane it came from.
        val editor = FileEditController(
            browser = browser,
            item = qualified,
            readOnly = readOnly,
            scope = scope,
            onSaved = { pane.reloadNow() },
            serializeWrite = { action -> editorWrites.withLock { action() } },
        )
        editor.open()
        return editor
    }

    fun uploadSelection() {
        val items = local.selectedItems()
        // An empty selection queues nothing; otherwise the first name labels the job and all names
        // are claimed in the destination.
        if (items.isEmpty()) return
        confirmOverwrite(items, remote) { destDir ->
            submit(TransferDirection.Upload, items.first().name, destDir, items.map { it.name }) {
                runUpload(items, destDir)
                if (!remote.usingMock) remote.reload()
            }
        }
    }

    fun downloadSelection() {
        val items = remote.selectedItems()
        if (items.isEmpty()) return
        // Captured now, so browsing the remote pane while an overwrite question waits does not
        // change where the files are read from.
        val sourceDir = remote.path
        confirmOverwrite(items, local) { destDir ->
            submit(TransferDirection.Download, items.first().name, destDir, items.map { it.name }) {
                runDownload(items, destDir, sourceDir)
                if (!local.usingMock) local.reload()
            }
        }
    }

    fun downloadToTarget(item: FileItem, target: DownloadTarget) {
        // Only regular files are handled. The empty directory and empty name list claim nothing,
        // so this path never raises an overwrite question.
        if (item.type != FileItemType.File) return
        var moved = false
        submit(
            TransferDirection.Download,
            target.displayName,
            "",
            emptyList(),
            onFinally = {
                // Clean up the staged copy unless it was finalized.
                discardUnlessMoved(moved, target)
            },
        ) {
            // Progress starts at 0 of the listed size, then follows the client's callback.
            transfers.step(target.displayName, 1, 1, 0, item.size)
            sftp.download(item.path, target.stagingPath) { read, total ->
                transfers.step(target.displayName, 1, 1, read, total)
            }
            target.finalize()
            // Set only after finalize returns, so a failed or cancelled download leaves it false
            // and onFinally discards the staged copy.
            moved = true
        }
    }

    fun moveSelection(fromLocal: Boolean) {
        val pane = if (fromLocal) local else remote
        val items = pane.selectedItems()
        if (items.isEmpty()) return
        // If runUpload or runDownload throws, the lines after it never run, so no source is
        // deleted.
        if (fromLocal) {
            // Upload first; only then remove the local originals.
            confirmOverwrite(items, remote) { destDir ->
                submit(TransferDirection.Upload, items.first().name, destDir, items.map { it.name }) {
                    runUpload(items, destDir)
                    // runUpload returns only once every item landed, so every source goes; stop at
                    // the first failed removal.
                    val failed = deleteSources(items) { local.remove(it) }
                    if (failed != null) {
                        // A removal failure is recorded on the queue rather than thrown, and both
                        // panes are still reloaded.
                        transfers.noteRemovalFailure(failed)
                    }
                    if (!local.usingMock) local.reload()
                    if (!remote.usingMock) remote.reload()
                }
            }
        } else {
            val sourceDir = remote.path
            confirmOverwrite(items, local) { destDir ->
                submit(TransferDirection.Download, items.first().name, destDir, items.map { it.name }) {
                    runDownload(items, destDir, sourceDir)
                    // Same as the local→remote move: every remote source was transferred.
                    val failed = deleteSources(items) { remote.remove(it) }
                    if (failed != null) {
                        transfers.noteRemovalFailure(failed)
                    }
                    if (!local.usingMock) local.reload()
                    if (!remote.usingMock) remote.reload()
                }
            }
        }
    }

    // Deletes the items in order; returns the first one whose removal failed, or null.
    private suspend fun deleteSources(items: List<FileItem>, delete: suspend (FileItem) -> Unit): FileItem? {
        // Only FileBrowserException is caught; other errors propagate. For [a, b, c] with b
        // failing, b is returned and c is never attempted.
        for (item in items) {
            try {
                delete(item)
            } catch (e: FileBrowserException) {
                return item
            }
        }
        return null
    }

    fun uploadSource(source: UploadSource) {
        // Unsafe names are refused, with the staging released.
        if (source.name.isUnsafeListingName()) {
            return refuse(source, FileTransferFailure.IllegalName)
        }
        val destDir = remote.path
        // The check also counts names claimed by queued uploads into the same directory, so two
        // quick uploads of one name still ask.
        if (source.name in (remote.currentEntryNames() + planned(destDir))) {
            ask(
                OverwriteConflict(
                    listOf(source.name),
                    { runUploadSource(source, destDir) },
                    { runner.release { source.cleanup() } },
                )
            )
            return
        }
        runUploadSource(source, destDir)
    }

    // The staged file is wrapped as a FileItem whose path is the staging path, so runUpload reads
    // from there.
    private fun runUploadSource(source: UploadSource, destDir: String) {
        submit(
            TransferDirection.Upload,
            source.name,
            destDir,
            listOf(source.name),
            onFinally = { runCatching { source.cleanup() } },
        ) {
            runUpload(listOf(FileItem(source.name, source.stagingPath, FileItemType.File, source.size)), destDir)
            if (!remote.usingMock) remote.reload()
        }
    }

    private fun confirmOverwrite(
        items: List<FileItem>,
        dest: FilePaneController,
        proceed: (String) -> Unit,
    ) {
        // Evaluate the destination at confirm time; [proceed] captures that same dir. A pending
        // overwrite may already be asking, so this conflict waits its turn in the queue.
        val destDir = dest.path
        // The batch proceeds or waits as a whole; only the colliding names are listed in the
        // question.
        val existing = dest.currentEntryNames() + planned(destDir)
        val collided = items.map { it.name }.filter { it in existing }
        if (collided.isEmpty()) proceed(destDir) else ask(OverwriteConflict(collided, { proceed(destDir) }))
    }

    private fun submit(
        direction: TransferDirection,
        name: String,
        destDir: String,
        writes: List<String>,
        onFinally: suspend () -> Unit = {},
        block: suspend () -> Unit,
    ) {
        // Registered synchronously, before the runner gets the job, so a request made right after
        // already sees these names; the wrapper drops the entry before running the caller's
        // finally.
        val planned = PlannedWrite(destDir, writes.toSet())
        plannedWrites.add(planned)
        runner.submit(direction, name, {
            plannedWrites.remove(planned)
            onFinally()
        }, block)
    }

    fun dismissTransfer(id: Long) {
        // Drops the job from the runner's waiting set before removing its entry from the queue.
        runner.cancelWaiting(id)
        transfers.dismiss(id)
    }

    /** Cancels every pending overwrite question and releases the waiting transfers. */
    fun releaseQueued() {
        // Each waiting question is cancelled in arrival order before the runner releases its
        // waiting jobs.
        while (conflicts.isNotEmpty()) conflicts.removeFirst().cancel()
        overwrite = null
        runner.releaseWaiting()
    }

    // ── Multi-file engine ─────────────────────────────────────────────

    private suspend fun runUpload(items: List<FileItem>, remoteTargetDir: String) {
        val plan = buildUploadPlan(localBrowser, items, remoteTargetDir)
        // All planned directories are created before any file is copied.
        for (dir in plan.dirs) ensureDir(remoteBrowser, dir)
        plan.files.forEachIndexed { index, file ->
            transfers.step(file.name, index + 1, plan.files.size, 0, file.size)
            sftp.upload(file.localPath, file.remotePath) { read, total ->
                transfers.step(file.name, index + 1, plan.files.size, read, total)
            }
            // Count each file as soon as it lands.
            transfers.fileFinished(file.size)
        }
    }

    private suspend fun runDownload(items: List<FileItem>, localTargetDir: String, remoteSourceDir: String) {
        // The plan is built through the SFTP client, since the sources are remote paths under
        // remoteSourceDir.
        val plan = buildDownloadPlan(sftp, items, localTargetDir, remoteSourceDir)
        for (dir in plan.dirs) ensureDir(localBrowser, dir)
        plan.files.forEachIndexed { index, file ->
            transfers.step(file.name, index + 1, plan.files.size, 0, file.size)
            sftp.download(file.remotePath, file.localPath) { read, total ->
                transfers.step(file.name, index + 1, plan.files.size, read, total)
            }
            transfers.fileFinished(file.size)
        }
    }
}

/**
 * A file browser over [sftp]: [localBrowser] in the local pane, the server [remoteLabel] in the
 * remote one, its jobs and editors in [scope].
 */
fun transferCoordinator(
    sftp: SftpClient,
    remoteLabel: String,
    scope: CoroutineScope,
    localBrowser: FileContentBrowser = LocalFileBrowser(),
): TransferCoordinator {
    // The same browser instances serve both the panes and the coordinator, so panes and transfers
    // work on the same local and remote views.
    val remoteBrowser = SftpFileBrowser(sftp, remoteLabel)
    return TransferCoordinator(
        sftp,
        FilePaneController(localBrowser, scope),
        localBrowser,
        FilePaneController(remoteBrowser, scope),
        remoteBrowser,
        scope,
    )
}
