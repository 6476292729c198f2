/*
 * Tests the transfer coordinator without UI, against a loopback SSH server that serves a temporary
 * remote folder beside a local one. It covers listing, upload and download with progress, moving
 * folders both ways, the overwrite prompt, refused targets, rename and delete through FileActions,
 * and line endings kept by the editor. The `files` helper builds the session and coordinator. Each
 * test then reloads panes, picks entries and starts an operation, and waits with `settle` or
 * `until` before checking the disk and the queue. The coordinator is handed the `runBlocking`
 * scope, so the waits suspend with `delay` rather than blocking.
 */
package app.garrinor.ui.files

import app.garrinor.shared.files.FileBrowserFailure
import app.garrinor.shared.files.LocalFileBrowser
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.ui.sftp.PathUploadSource
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TransferCoordinatorTest {
    @TempDir
    lateinit var dir: Path
    /**
     * `lazy` creates the folders only on first use, after JUnit has injected `dir`.
     */
    private val local: Path by lazy { Files.createDirectories(dir.resolve("local")) }
    private val remote: Path by lazy { Files.createDirectories(dir.resolve("remote")) }

    /** Both panes of a file browser on a loopback server serving [remote]; `locked` is refused there. */
    private fun files(block: suspend CoroutineScope.(TransferCoordinator) -> Unit) = runBlocking {
        TestSshServer(sftpRoot = remote, sftpDenied = { path -> path.any { it.toString() == "locked" } }).use { server ->
            val connection = TestTransport(Files.createDirectories(dir.resolve("ssh"))).transport
                .connect(server.target(), SshAuth.Password("secret"))
            val sftp = connection.openSftp()
            val coordinator = transferCoordinator(sftp, "server", this, LocalFileBrowser(local))
            // Both panes start by revealing ~, and the first test shows the remote one then sits
            // at /.
            coordinator.local.revealPath("~")
            coordinator.remote.revealPath("~")
            // `finally` closes SFTP and disconnects even when an assertion in `block` fails,
            // before `use` closes the server.
            try {
                block(coordinator)
            } finally {
                sftp.close()
                connection.disconnect()
            }
        }
    }

    /**
     * Polls every 10 until no write is in flight, failing after 10 000 through `withTimeout`. The
     * `delay` suspends, so work on the same `runBlocking` thread can proceed.
     */
    private suspend fun TransferCoordinator.settle() = withTimeout(10_000) { while (writeInFlight) delay(10) }

    /**
     * Returns only the names of entries already loaded, so callers reload first.
     */
    private fun FilePaneController.names() = loadedEntries().map { it.name }

    /**
     * `toggleSelected` flips each match, so picking a name that is already selected deselects it.
     */
    private fun FilePaneController.pick(vararg names: String) =
        loadedEntries().filter { it.name in names }.forEach(::toggleSelected)

    /**
     * The same polling as `settle`, for any condition.
     */
    private suspend fun until(check: () -> Boolean) = withTimeout(10_000) { while (!check()) delay(10) }

    @Test
    fun `both panes list, and a file goes up and another comes down with progress in the queue`() = files { files ->
        val data = Random.nextBytes(300_000)
        Files.write(local.resolve("up.bin"), data)
        Files.writeString(remote.resolve("down.txt"), "from the server")
        files.local.reload()
        files.remote.reload()
        assertEquals(listOf("up.bin"), files.local.names())
        assertEquals("/", files.remote.path)
        assertEquals(listOf("down.txt"), files.remote.names())

        files.local.pick("up.bin")
        files.uploadSelection()
        files.settle()
        assertContentEquals(data, Files.readAllBytes(remote.resolve("up.bin")))
        // `single` asserts that one upload yields exactly one queue item.
        val up = files.queue.single()
        assertEquals(TransferStatus.Done, up.status)
        // Once done, `transferred`, `total` and `bytesDone` all equal the file size.
        assertEquals(listOf(data.size.toLong(), data.size.toLong(), data.size.toLong()), listOf(up.transferred, up.total, up.bytesDone))
        // The remote pane already lists the uploaded file without a `reload` call here.
        assertEquals(listOf("down.txt", "up.bin"), files.remote.names())

        // With no selection, the cursor entry alone is what `downloadSelection` takes.
        files.remote.setCursor(files.remote.loadedEntries().first { it.name == "down.txt" })
        files.downloadSelection()
        files.settle()
        assertEquals("from the server", Files.readString(local.resolve("down.txt")))
        assertEquals(TransferStatus.Done, files.queue.last().status)
        assertEquals(listOf("down.txt", "up.bin"), files.local.names())
    }

    @Test
    fun `a folder and a file move together, and both leave the source either way`() = files { files ->
        Files.createDirectory(local.resolve("empty"))
        Files.createDirectories(local.resolve("tree/deep"))
        Files.writeString(local.resolve("tree/deep/leaf.txt"), "leaf")
        // An empty folder, a nested tree and a plain file cover each kind of entry a move must
        // carry.
        Files.writeString(local.resolve("a.txt"), "a")
        files.local.reload()
        files.local.pick("empty", "a.txt", "tree")
        files.moveSelection(fromLocal = true)
        files.settle()
        assertTrue(Files.isDirectory(remote.resolve("empty")))
        assertEquals("a", Files.readString(remote.resolve("a.txt")))
        assertEquals("leaf", Files.readString(remote.resolve("tree/deep/leaf.txt")))
        // Moving removes the sources, so the local side ends up empty both on disk and in the
        // pane.
        assertEquals(emptyList(), Files.list(local).use { it.toList() })
        assertEquals(emptyList(), files.local.names())
        // The remote listing puts folders first, then files.
        assertEquals(listOf("empty", "tree", "a.txt"), files.remote.names())

        files.remote.pick("empty", "a.txt", "tree")
        files.moveSelection(fromLocal = false)
        files.settle()
        assertEquals("leaf", Files.readString(local.resolve("tree/deep/leaf.txt")))
        assertTrue(Files.isDirectory(local.resolve("empty")) && Files.exists(local.resolve("a.txt")))
        assertEquals(emptyList(), Files.list(remote).use { it.toList() })
        // Every queued item of both moves ended Done.
        assertTrue(files.queue.all { it.status == TransferStatus.Done })
    }

    @Test
    fun `an existing name asks before it is replaced, and a refused target fails as such`() = files { files ->
        Files.writeString(local.resolve("a.txt"), "new")
        Files.writeString(remote.resolve("a.txt"), "old")
        // A local file named locked uploads to a remote path that the server refuses.
        Files.writeString(local.resolve("locked"), "x")
        files.local.reload()
        files.remote.reload()
        files.local.pick("a.txt")
        files.uploadSelection()
        // The clash is held as a pending overwrite question naming a.txt, before anything is
        // queued.
        assertEquals(listOf("a.txt"), assertNotNull(files.overwrite).names)
        // Declining drops the whole upload: the remote copy stays old and the queue stays empty.
        files.resolveOverwrite(false)
        assertNull(files.overwrite)
        files.settle()
        assertEquals("old", Files.readString(remote.resolve("a.txt")))
        assertEquals(emptyList(), files.queue)

        // The selection is still in place, so the same upload is retried and this time accepted.
        files.uploadSelection()
        files.resolveOverwrite(true)
        files.settle()
        assertEquals("new", Files.readString(remote.resolve("a.txt")))

        // A picked file goes up from where it was staged, under its own name.
        val staged = Files.writeString(dir.resolve("staged.tmp"), "picked")
        // PathUploadSource carries the target name and the staged file's path.
        files.uploadSource(PathUploadSource("a.txt", staged.toString()))
        assertEquals(listOf("a.txt"), assertNotNull(files.overwrite).names)
        files.resolveOverwrite(true)
        files.settle()
        assertEquals("picked", Files.readString(remote.resolve("a.txt")))

        // The selection is cleared first, because `pick` toggles and a.txt is still selected.
        files.local.clearSelection()
        files.local.pick("locked")
        files.uploadSelection()
        files.settle()
        // The refused path fails at opening the target, not at reading the source.
        assertEquals(TransferStatus.Failed(FileTransferFailure.OpenTarget), files.queue.last().status)
    }

    @Test
    fun `rename and delete on the server, and a refused folder shows why`() = files { files ->
        Files.writeString(remote.resolve("old.txt"), "x")
        Files.createDirectories(remote.resolve("gone/inner"))
        Files.writeString(remote.resolve("gone/inner/f.txt"), "f")
        Files.createDirectory(remote.resolve("locked"))
        files.remote.reload()
        // FileActions works on the coordinator with this scope. The prompt that `runKey` opens is
        // answered with the new name by `confirmPrompt`.
        val actions = FileActions(files, this)
        files.remote.setCursor(files.remote.loadedEntries().first { it.name == "old.txt" })
        actions.runKey(2)
        actions.confirmPrompt("new.txt")
        // Uses `until`, because the rename and the pane refresh run asynchronously.
        until { "new.txt" in files.remote.names() }
        assertEquals("x", Files.readString(remote.resolve("new.txt")))
        assertFalse(Files.exists(remote.resolve("old.txt")))

        files.remote.pick("gone")
        actions.runKey(8)
        // `deleting` holds the entries awaiting confirmation, and nothing is removed before
        // `confirmDelete`.
        assertEquals(listOf("gone"), actions.deleting?.map { it.name })
        actions.confirmDelete()
        until { "gone" !in files.remote.names() }
        // The folder is removed together with its nested contents.
        assertFalse(Files.exists(remote.resolve("gone")))
        assertNull(actions.failure)

        // `join` waits for the navigation. The refused folder puts the pane in an Error state but
        // keeps the old path /.
        files.remote.navigate { goToPath("locked") }.join()
        assertEquals(FilePaneState.Error(FileBrowserFailure.PermissionDenied), files.remote.state)
        assertEquals("/", files.remote.path)
    }

    @Test
    fun `a server text file opens in the editor and saves with its own line ends`() = files { files ->
        Files.writeString(remote.resolve("notes.txt"), "one\r\ntwo\r\n")
        files.remote.reload()
        val editor = assertNotNull(files.openEditor(false, files.remote.loadedEntries().single(), readOnly = false))
        until { !editor.loading }
        // The editor holds the text with LF line ends only.
        assertEquals("one\ntwo\n", editor.text)
        editor.edit("one\ntwo\nthree\n")
        assertTrue(editor.dirty)
        // `save` returns a job, which is joined before checking `dirty` and the disk.
        editor.save().join()
        assertFalse(editor.dirty)
        // The added line also gets CRLF, matching the file's original endings.
        assertEquals("one\r\ntwo\r\nthree\r\n", Files.readString(remote.resolve("notes.txt")))
    }
}
