package app.garrinor.ui.files

import app.garrinor.shared.files.FileItem

/**
 * Move selected local files remote: upload each into the remote [destDir],
 * then delete each local source through [TransferCoordinator.deleteSources].
 * The remote and local listings are always reloaded; the local selection is
 * cleared only when every source was deleted, otherwise the first failed
 * source is reported as a failed transfer.
 */
internal suspend fun TransferCoordinator.moveUploadSelection(
    items: List<FileItem>,
    destDir: String,
) {
    runUpload(items, destDir)

    // No local source is deleted until runUpload has returned for the whole selection.
    val failedOnSourceDelete = deleteSources(items) { localBrowser.delete(it) }

    // Both listings reload whatever the delete outcome, since the upload already changed the
    // remote side.
    remote.reloadNow()
    local.reloadNow()

    if (failedOnSourceDelete == null) {
        local.clearSelection()
    } else {
        transfers.fail(failedOnSourceDelete.name, FileTransferFailure.DeleteSource)
    }
}
