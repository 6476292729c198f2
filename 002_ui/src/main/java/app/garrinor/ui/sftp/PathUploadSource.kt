/*
 * UploadSource that reads from the file at stagingPath; cleanup does nothing, leaving that file in
 * place.
 */
package app.garrinor.ui.sftp

import java.io.File

class PathUploadSource(
    override val name: String,
    override val stagingPath: String,
) : UploadSource {
    /**
     * Queried from disk on each read; File.length gives 0 for a missing file.
     */
    override val size: Long get() = File(stagingPath).length()

    override suspend fun cleanup() {}
}
