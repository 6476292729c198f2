package app.garrinor.ui.files

import app.garrinor.shared.files.FileItem

/**
 * Download all [items] from [sourceDir] to [destDir], then reload [local]'s
 * listing and clear [remote]'s selection.
 */
internal suspend fun TransferCoordinator.downloadSelectionAndReload(
    items: List<FileItem>,
    destDir: String,
    sourceDir: String,
) {
    // The local listing is reloaded only after runDownload returns, so it includes the downloaded
    // files.
    runDownload(items, destDir, sourceDir)
    local.reloadNow()
    remote.clearSelection()
}
