package app.garrinor.ui.files

import app.garrinor.ui.sftp.UploadSource

/**
 * Clean up a staged [UploadSource] that will not be uploaded.
 */
internal suspend fun cleanUpSource(source: UploadSource) = source.cleanup()
