/*
 * Drives the whole desktop shell through Compose UI tests. One run creates a vault through the
 * first-run form, walks the navigation rail, and checks the keyboard shortcuts for a new host and
 * for locking. The other starts the shell with its own lock screen and checks that locking
 * discards a pending production-host confirmation. Each test keeps its vault and settings files in
 * a fresh temporary directory, and rail items are found by their test tags.
 */
package app.garrinor.ui.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.KdfParams
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.putAs
import app.garrinor.ui.app.AppSettingsStore
import app.garrinor.ui.app.DesktopSettingsState
import app.garrinor.ui.host.HOST_KIND
import app.garrinor.ui.host.HostManagerController
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_MEMLIMIT_MIN
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_OPSLIMIT_MIN
import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class DesktopShellUiTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Polls the semantics tree for up to five seconds until some node shows the text, because
     * vault creation and page switches finish asynchronously.
     */
    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 5_000) {
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun `after creating the vault the rail opens each section and a shortcut locks`() = runComposeUiTest {
        // The minimum password-hashing limits keep vault creation fast in tests.
        val vault = Vault(dir.resolve("vault.json"), IonspinVaultCrypto(KdfParams(crypto_pwhash_OPSLIMIT_MIN.toLong(), crypto_pwhash_MEMLIMIT_MIN)))
        setContent {
            DesktopDesignApp(
                settings = DesktopSettingsState(AppSettingsStore(dir.resolve("settings.json"))),
                vault = vault,
                hosts = HostManagerController(vault),
            )
        }
        // Both password fields are found by content description, and the same value goes into each
        // before Create vault is clicked.
        onNodeWithContentDescription("Master password").performTextInput("hunter22")
        onNodeWithContentDescription("Repeat master password").performTextInput("hunter22")
        onNodeWithText("Create vault").performClick()
        // Waiting for New host marks the created vault and the opened shell.
        waitForText("New host")
        // The root holds the keyboard at once (and again once a dialog closes), so the shortcuts work
        // before any click.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("rail.terminal").performClick()
        waitForText("No open sessions. Pick a host in Connections to open one.")
        // From the Terminal page the new-host shortcut opens the Connections form; a typed space stays
        // in its field, Escape closes it.
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.T) } } }
        // The form's name field is found by its content description.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasContentDescription("prod-web-01")).fetchSemanticsNodes().isNotEmpty() }
        val name = onNodeWithContentDescription("prod-web-01")
        name.performTextInput("web")
        name.performKeyInput { pressKey(Key.Spacebar) }
        waitForIdle()
        // `assertExists` after idle shows that the space did not dismiss the form.
        name.assertExists()
        name.performKeyInput { pressKey(Key.Escape) }
        // Escape closing the form shows up as the field's node disappearing.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasContentDescription("prod-web-01")).fetchSemanticsNodes().isEmpty() }
        // Focus is checked again so that the later Ctrl+Shift+L reaches the shell.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Each rail click is confirmed by text that only the opened page shows.
        onNodeWithTag("rail.swap_horiz").performClick()
        waitForText("Tunnels")
        onNodeWithTag("rail.dns").performClick()
        waitForText("New host")
        // Ctrl+Shift+L locks, and the unlock prompt shows the vault-backed shell returned to its
        // lock screen.
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.L) } } }
        waitForText("Unlock your vault")
    }

    @Test
    fun `the built-in lock drops a pending production dialog so none shows over the lock screen`() = runComposeUiTest {
        val vault = Vault(dir.resolve("vault.json"), IonspinVaultCrypto(KdfParams(crypto_pwhash_OPSLIMIT_MIN.toLong(), crypto_pwhash_MEMLIMIT_MIN)))
        // The vault is created and a host tagged prod is stored before the UI starts, so the list
        // has a production row to click.
        vault.create("hunter22".toCharArray())
        vault.putAs(HOST_KIND, "p", Host("p", "db-main", "127.0.0.1", 22, "root", ConnectionType.SSH, tags = listOf("prod")))
        // No vault handed to the app: the shell runs with its own lock screen.
        setContent { DesktopDesignApp(settings = DesktopSettingsState(AppSettingsStore(dir.resolve("settings.json"))), hosts = HostManagerController(vault)) }
        // Rows are tagged `hosts.row.<id>`, so `p` is the host stored above.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("hosts.row.p")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("hosts.row.p").performClick()
        // Clicking a host tagged prod asks for confirmation before connecting, which leaves this
        // dialog pending.
        waitForText("Connect to a production host?")
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.L) } } }
        // Locked is the built-in lock screen's text, and the dialog must already be gone once it
        // shows.
        waitForText("Locked")
        onNodeWithText("Connect to a production host?").assertDoesNotExist()
    }
}
