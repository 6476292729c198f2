/*
 * Runs the files view end to end against a loopback SSH server whose SFTP root is a temporary
 * remote folder, while the local pane lists a temporary local folder. One UI test selects three
 * files with a secondary-button drag, copies them with F5 and accepts the replace prompt. It then
 * edits and saves a remote text file and finally types a refused path. The server refuses any path
 * with a segment named locked, which is what produces the permission-denied message. The
 * coordinator is captured from the composition so the test can poll its selection and transfer
 * state.
 */
package app.garrinor.ui.files

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.MouseButton
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.files.LocalFileBrowser
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class FilesViewUiTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Waits up to ten seconds, because listings and writes travel over SFTP.
     */
    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 10_000) {
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun `two panes list, a band selects, the copy asks before replacing, the editor saves, a refused folder says why`() {
        val local = Files.createDirectories(dir.resolve("local"))
        val remote = Files.createDirectories(dir.resolve("remote"))
        // The local side gets a.txt, b.txt and c.txt, and the remote already has an a.txt, so
        // copying meets a name clash and raises the replace prompt.
        listOf("a.txt", "b.txt", "c.txt").forEach { Files.writeString(local.resolve(it), "new $it") }
        Files.writeString(remote.resolve("a.txt"), "old")
        Files.writeString(remote.resolve("notes.txt"), "hello\n")
        Files.createDirectory(remote.resolve("locked"))
        // `sftpDenied` receives the path as segments and refuses it when any segment is named
        // locked.
        TestSshServer(sftpRoot = remote, sftpDenied = { path -> path.any { it.toString() == "locked" } }).use { server ->
            val connection = runBlocking {
                TestTransport(Files.createDirectories(dir.resolve("ssh"))).transport.connect(server.target(), SshAuth.Password("secret"))
            }
            val sftp = runBlocking { connection.openSftp() }
            // Declared `lateinit` because it is assigned only inside `setContent` and then read by
            // the waits below.
            lateinit var coordinator: TransferCoordinator
            runComposeUiTest {
                setContent {
                    GarrinorTheme(ThemeMode.DAYBREAK) {
                        CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())) {
                            val scope = rememberCoroutineScope()
                            // `remember` keeps one coordinator across recompositions, running on
                            // the composition's coroutine scope.
                            coordinator = remember { transferCoordinator(sftp, "server", scope, LocalFileBrowser(local)) }
                            FilesView(coordinator)
                        }
                    }
                }
                waitForText("c.txt")
                waitForText("notes.txt")

                // A secondary-button drag from a.txt to c.txt selects the three (the local a.txt is
                // listed first).
                val first = onAllNodesWithText("a.txt", useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot
                val last = onNodeWithText("c.txt", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
                onRoot().performMouseInput {
                    moveTo(first.center)
                    press(MouseButton.Secondary)
                    moveTo(last.center)
                    release(MouseButton.Secondary)
                }
                // A band from a.txt through c.txt selects all three local rows.
                waitUntil { coordinator.local.selection.size == 3 }

                // F5 on the root copies the selection, and the existing remote a.txt brings up the
                // replace question.
                onRoot().performKeyInput { pressKey(Key.F5) }
                waitForText("Replace existing files?")
                onNodeWithText("Replace").performClick()
                // c.txt existing is not enough on its own: `writeInFlight` must also drop, so all
                // three writes are done before a.txt is read.
                waitUntil(timeoutMillis = 10_000) { Files.exists(remote.resolve("c.txt")) && !coordinator.writeInFlight }
                assertEquals("new a.txt", Files.readString(remote.resolve("a.txt")))

                // Double-clicking the remote text file opens it in the editor, and the wait also
                // checks that the remote pane stayed at the root.
                onNodeWithText("notes.txt").performMouseInput { doubleClick() }
                waitUntil(timeoutMillis = 10_000) { coordinator.remote.path == "/" && onAllNodes(hasText("hello\n")).fetchSemanticsNodes().isNotEmpty() }
                // The editor's text field is found by the file name as its content description.
                onNodeWithContentDescription("notes.txt").performTextReplacement("hello\nworld\n")
                onNodeWithText("Save").performClick()
                // The file on disk is polled, because Save writes back over SFTP asynchronously.
                waitUntil(timeoutMillis = 10_000) { Files.readString(remote.resolve("notes.txt")) == "hello\nworld\n" }
                onNodeWithText("Close").performClick()

                // Index 1 is the remote pane's path field. Entering /locked meets the server's
                // refusal, and the view shows Permission denied.
                onAllNodesWithContentDescription("Path")[1].performTextReplacement("/locked")
                onAllNodesWithContentDescription("Path")[1].performKeyInput { pressKey(Key.Enter) }
                waitForText("Permission denied")
            }
            // The SFTP session and connection are closed after the compose test ends and before
            // the server's `use` block shuts the server down.
            sftp.close()
            runBlocking { connection.disconnect() }
        }
    }
}
