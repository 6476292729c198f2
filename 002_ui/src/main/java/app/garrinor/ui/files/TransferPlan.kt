/*
 * Turns a selection of files and folders into a flat transfer plan before anything is copied. An
 * upload lists the local browser and a download lists the SFTP client; both go through the same
 * recursive walk, which only the order of the two ends in each planned file tells apart. The plan
 * holds folders in creation order and files with both their local and remote paths. The walk maps
 * a closed session to itself and other listing errors to a source failure. ensureDir is the
 * target-side step that makes each planned folder before files land in it.
 */
package app.garrinor.ui.files

import app.garrinor.shared.files.FileBrowserException
import app.garrinor.shared.files.FileBrowserFailure
import app.garrinor.shared.files.FileContentBrowser
import app.garrinor.shared.files.FileItem
import app.garrinor.shared.files.FileItemType
import app.garrinor.shared.sftp.SftpClient

/** Names a queued or running transfer is about to write into [dir]. */
internal data class PlannedWrite(val dir: String, val names: Set<String>)

/**
 * A question before a transfer replaces [names] in its target folder: [proceed] runs it,
 * [cancel] drops it.
 */
class OverwriteConflict(
    val names: List<String>,
    val proceed: () -> Unit,
    val cancel: () -> Unit = {},
)

/** One file of a transfer, with both of its ends. */
internal data class PlannedFile(val name: String, val localPath: String, val remotePath: String, val size: Long)

/** What a transfer does: the [dirs] to create, parents first, then the [files] to copy. */
internal class TransferPlan(val dirs: List<String>, val files: List<PlannedFile>)

/** More entries than this in one transfer are refused rather than walked. */
internal const val MAX_PLAN_ENTRIES = 10_000

/** The upload of the local [items] into the server folder [remoteDir], folders walked. */
internal suspend fun buildUploadPlan(local: FileContentBrowser, items: List<FileItem>, remoteDir: String): TransferPlan =
    PlanWalk(upload = true) { local.list(it) }.apply { for (item in items) walk(item, item.path, remoteDir) }.plan()

/**
 * The download of [items] of the server folder [remoteDir] into the local [localDir]. Each
 * source is taken by its name inside [remoteDir], not by the path the server listed.
 */
internal suspend fun buildDownloadPlan(sftp: SftpClient, items: List<FileItem>, localDir: String, remoteDir: String): TransferPlan =
    PlanWalk(upload = false) { sftp.list(it) }
        .apply { for (item in items) walk(item, childPath(remoteDir, item.name), localDir) }
        .plan()

/**
 * Walks a selection: a folder becomes a folder to create and its entries are walked in turn;
 * files and links are copied (a link as what it points to); anything else is left out, as are
 * names that could reach outside their folder. Paths are built from names, never taken as listed.
 */
private class PlanWalk(private val upload: Boolean, private val list: suspend (String) -> List<FileItem>) {
    // A folder is added here before its children are walked, which keeps parents ahead of their
    // contents in the plan.
    private val dirs = mutableListOf<String>()
    private val files = mutableListOf<PlannedFile>()

    suspend fun walk(item: FileItem, source: String, targetDir: String) {
        if (item.name.isUnsafeListingName()) return
        // The count covers entries already planned, so the walk goes on while it holds 9,999 and
        // throws on the next item once it reaches 10,000.
        if (dirs.size + files.size >= MAX_PLAN_ENTRIES) throw TransferFailedException(FileTransferFailure.TreeTooLarge)
        val target = childPath(targetDir, item.name)
        when (item.type) {
            FileItemType.Directory -> {
                dirs += target
                // A closed session keeps its own exception so failureOf reports it as such; any
                // other listing error marks the whole transfer as unable to open its source.
                val children = try {
                    list(source)
                } catch (e: FileBrowserException) {
                    if (e.failure == FileBrowserFailure.SessionClosed) throw e
                    throw TransferFailedException(FileTransferFailure.OpenSource)
                }
                for (child in children) walk(child, childPath(source, child.name), target)
            }
            FileItemType.File, FileItemType.Symlink ->
                files += if (upload) PlannedFile(item.name, source, target, item.size) else PlannedFile(item.name, target, source, item.size)
            // Entries that are neither file, folder nor link are dropped without failing the
            // transfer.
            FileItemType.Other -> Unit
        }
    }

    fun plan() = TransferPlan(dirs, files)
}

/** Makes sure the folder [dir] exists in [browser]; one that can't be made fails as the target. */
internal suspend fun ensureDir(browser: FileContentBrowser, dir: String) {
    // A missing folder becomes null and is created below; a closed session passes through
    // unchanged; any other stat error fails as the target.
    val existing = try {
        browser.stat(dir)
    } catch (e: FileBrowserException) {
        when (e.failure) {
            FileBrowserFailure.NotFound -> null
            FileBrowserFailure.SessionClosed -> throw e
            else -> throw TransferFailedException(FileTransferFailure.OpenTarget)
        }
    }
    // An existing folder needs nothing more; a path that exists as something else still goes to
    // mkdir, and its failure is reported as the target.
    if (existing?.type == FileItemType.Directory) return
    try {
        browser.mkdir(dir)
    } catch (e: FileBrowserException) {
        if (e.failure == FileBrowserFailure.SessionClosed) throw e
        throw TransferFailedException(FileTransferFailure.OpenTarget)
    }
}
