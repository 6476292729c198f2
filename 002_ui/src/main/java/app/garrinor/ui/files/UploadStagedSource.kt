package app.garrinor.ui.files

import app.garrinor.shared.sftp.SftpProgress
import app.garrinor.ui.sftp.UploadSource

/**
 * Push a pre-staged [UploadSource] to the remote at `remoteParent/<source.name>`,
 * update the transfer row as it progresses, and reload the remote listing.
 */
internal suspend fun TransferCoordinator.uploadStagedSource(
    remoteParent: String,
    source: UploadSource,
) {
    val target = childPath(remoteParent, source.name)
    // Zero bytes are reported before sftp.upload starts, so the row exists before the first
    // progress callback.
    transfers.step(source.name, 1, 1, 0L, 0L)
    sftp.upload(
        source.stagingPath,
        target,
        SftpProgress { done, totalBytes ->
            transfers.step(source.name, 1, 1, done, totalBytes)
        },
    )
    // This reload runs only after the upload returns.
    remote.reloadNow()
}
