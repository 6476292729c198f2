/*
 * Passes each pane call straight to SftpClient. Only delete adds logic of its own: it walks a
 * folder depth first, because the server removes only empty folders.
 */
package app.garrinor.shared.files

import app.garrinor.shared.sftp.SftpClient

/** A server's files over [sftp]; [label] names the server in the pane. */
class SftpFileBrowser(
    private val sftp: SftpClient,
    override val label: String,
) : FileContentBrowser {
    override suspend fun realpath(path: String): String = sftp.realpath(path)

    override suspend fun list(path: String): List<FileItem> = sftp.list(path)

    override suspend fun mkdir(path: String) = sftp.mkdir(path)

    override suspend fun delete(item: FileItem) {
        // A file or link goes with a single remove. The recursion ends because list leaves out .
        // and .., and every child is removed before rmdir.
        if (item.type != FileItemType.Directory) return sftp.remove(item.path)
        // SFTP removes only empty folders, so the content goes first; links are not followed.
        for (child in sftp.list(item.path)) delete(child)
        sftp.rmdir(item.path)
    }

    override suspend fun rename(from: String, to: String) = sftp.rename(from, to)

    override suspend fun stat(path: String): FileItem = sftp.stat(path)

    override suspend fun readFile(path: String, maxBytes: Long): ByteArray = sftp.readFile(path, maxBytes)

    override suspend fun writeFile(path: String, data: ByteArray) = sftp.writeFile(path, data)
}
