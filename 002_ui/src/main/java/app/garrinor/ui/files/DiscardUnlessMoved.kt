package app.garrinor.ui.files

import app.garrinor.ui.sftp.DownloadTarget

/**
 * Discard [target] unless it was moved. Any failure of the discard itself is
 * swallowed.
 */
internal suspend fun discardUnlessMoved(
    moved: Boolean,
    target: DownloadTarget,
) {
    // Here runCatching catches any Throwable from discard(), including CancellationException.
    if (!moved) runCatching { target.discard() }
}
