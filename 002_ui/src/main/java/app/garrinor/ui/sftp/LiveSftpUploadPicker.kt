package app.garrinor.ui.sftp

import app.garrinor.ui.files.TransferCoordinator

/**
 * Picks a local file and hands it to [coord] for upload. A cancelled pick
 * does nothing.
 */
class LiveSftpUploadPicker(private val coord: TransferCoordinator) {
    suspend fun pickAndUpload() {
        // A null from the picker means the pick was cancelled, so nothing is uploaded.
        pickUploadSource()?.let { coord.uploadSource(it) }
    }
}
