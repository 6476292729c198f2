/*
 * Answers a file viewer's calls with one fixed item and text: stat and readFile ignore the path,
 * while every other operation does nothing or returns empty.
 */
package app.garrinor.ui.desktop

import app.garrinor.shared.files.FileContentBrowser
import app.garrinor.shared.files.FileItem

/**
 * Canned [FileContentBrowser]: `stat` answers the given [item] and `readFile` returns the
 * given text. Everything else is inert.
 */
internal class PreviewFileSource(
    private val item: FileItem,
    private val text: String,
) : FileContentBrowser {
    override val label: String = "prod-web-01"

    /**
     * Every path resolves to itself unchanged.
     */
    override suspend fun realpath(path: String): String = path

    override suspend fun list(path: String): List<FileItem> = emptyList()

    override suspend fun mkdir(path: String) {}

    override suspend fun delete(item: FileItem) {}

    override suspend fun rename(from: String, to: String) {}

    override suspend fun stat(path: String): FileItem = item

    /**
     * Encodes the whole text as UTF-8 on each call; maxBytes is not applied.
     */
    override suspend fun readFile(path: String, maxBytes: Long): ByteArray = text.encodeToByteArray()

    override suspend fun writeFile(path: String, data: ByteArray) {}
}
