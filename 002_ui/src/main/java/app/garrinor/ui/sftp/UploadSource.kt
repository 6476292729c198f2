package app.garrinor.ui.sftp

/** A picked local file staged for upload. */
interface UploadSource {
    /**
     * The picked file's name, separate from the path of its staged copy.
     */
    val name: String
    val stagingPath: String

    /** Size of the staged copy in bytes. */
    val size: Long

    /** Removes the staging copy. */
    suspend fun cleanup()
}
