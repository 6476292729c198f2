package app.garrinor.ui.sftp

/**
 * Where a remote→local download lands.
 */
interface DownloadTarget {
    /** Label shown for the download. */
    val displayName: String
    /** Local path the download is written to. */
    val stagingPath: String
    /** Called when the download succeeded. */
    suspend fun finalize()
    /** Called when the download did not succeed. */
    suspend fun discard()
}
