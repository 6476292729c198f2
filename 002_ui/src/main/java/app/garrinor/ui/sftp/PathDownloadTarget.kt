/*
 * DownloadTarget writing straight to stagingPath; finalize and discard do nothing, so the staged
 * file is left as is.
 */
package app.garrinor.ui.sftp

class PathDownloadTarget(
    override val displayName: String,
    override val stagingPath: String,
) : DownloadTarget {
    override suspend fun finalize() {}

    override suspend fun discard() {}
}
