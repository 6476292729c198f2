package app.garrinor.ui.files

import app.garrinor.shared.files.FileItem

/**
 * Move selected remote files local: download each into the local [destDir],
 * then delete each remote source through [TransferCoordinator.deleteSources].
 * [remoteDir] anchors each source path via [safeRemoteChild].
 * The local and remote listings are always reloaded; the remote selection is
 * cleared only when every source was deleted, otherwise the first failed
 * source is reported as a failed transfer.
 */
internal suspend fun TransferCoordinator.moveDownloadSelection(
    items: List<FileItem>,
    destDir: String,
    remoteDir: String,
) {
    // Download every item before deleting any source.
    runDownload(items, destDir, remoteDir)

    // Each delete path is rebuilt from the item's name under remoteDir through safeRemoteChild,
    // replacing the item's own path.
    val failedOnSourceDelete = deleteSources(items) { remoteBrowser.delete(it.copy(path = safeRemoteChild(it.name, remoteDir))) }

    // Both sides reload even when a delete failed, because the downloads already changed the local
    // listing.
    local.reloadNow()
    remote.reloadNow()

    // A null result means every remote source was deleted.
    if (failedOnSourceDelete == null) {
        remote.clearSelection()
    } else {
        transfers.fail(failedOnSourceDelete.name, FileTransferFailure.DeleteSource)
    }
}
