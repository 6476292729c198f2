package app.garrinor.ui.sftp

class PathUploadSource(
    override val name: String,
    override val stagingPath: String,
) : UploadSource {
    /**
     * cleanup does nothing, so the file at stagingPath is never removed here.
     */
    override suspend fun cleanup() {}
}
