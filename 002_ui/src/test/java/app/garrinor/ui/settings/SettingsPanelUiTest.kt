/*
 * Drives the desktop settings panel through Compose. The first test visits every tab, changes
 * theme, font size and scrollback, and checks that both the live settings and a copy reloaded from
 * the same file hold the choices. The second test creates a vault through the gate screens, sets
 * auto-lock to one minute in Security, and advances the test clock until the unlock screen
 * returns. The third test points update checks at a local feed offering a newer release and checks
 * the notice in the status bar and About. It then turns checks off and verifies that the notice
 * goes and no further request reaches the feed.
 */
package app.garrinor.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.update.CURRENT_VERSION
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.KdfParams
import app.garrinor.shared.vault.Vault
import app.garrinor.stubs.update.ReleaseFeed
import app.garrinor.ui.app.AppSettingsStore
import app.garrinor.ui.app.DesktopSettingsState
import app.garrinor.ui.app.LocalUpdates
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.desktop.StatusBar
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import app.garrinor.ui.update.updateNoticeController
import app.garrinor.ui.vault.DesktopCorruptedScreen
import app.garrinor.ui.vault.DesktopCreateScreen
import app.garrinor.ui.vault.DesktopResetScreen
import app.garrinor.ui.vault.DesktopUnlockScreen
import app.garrinor.ui.vault.VaultGate
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_MEMLIMIT_MIN
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_OPSLIMIT_MIN
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SettingsPanelUiTest {
    @TempDir
    lateinit var dir: Path

    /**
     * libsodium's minimum password-hash limits keep vault creation quick.
     */
    private val crypto = IonspinVaultCrypto(KdfParams(crypto_pwhash_OPSLIMIT_MIN.toLong(), crypto_pwhash_MEMLIMIT_MIN))

    @Composable
    private fun Themed(content: @Composable () -> Unit) = GarrinorTheme(ThemeMode.DAYBREAK) {
        CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols()), content = content)
    }

    /**
     * Polls for up to 5 s until some node shows the text, exactly or as a substring.
     */
    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) = waitUntil(timeoutMillis = 5_000) {
        onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Clicking the setting's control, found by content description, opens its options. The option
     * is then picked by its text.
     */
    private fun ComposeUiTest.choose(setting: String, option: String) {
        onNodeWithContentDescription(setting).performClick()
        onNodeWithText(option).performClick()
    }

    @Test
    fun `each tab opens, and theme, font size and scrollback chosen there apply and survive a reload`() = runComposeUiTest {
        val file = dir.resolve("settings.json")
        val settings = DesktopSettingsState(AppSettingsStore(file))
        var closed = 0
        setContent {
            Themed {
                // The AI and Sync tabs get simple text content, so the test can tell when each of
                // them is showing.
                SettingsPanel(settings, { closed++ }, aiTab = { Txt("AI cards") }, syncTab = { Txt("Sync section") })
            }
        }
        // The panel opens on the AI tab, whose content here is the text AI cards.
        waitForText("AI cards")
        // Each tab label is paired with a text that shows only once that tab is open.
        val tabs = listOf(
            "Sync" to "Sync section", "Security" to "Lock after", "Appearance" to "Theme", "Terminal" to "Scrollback",
            "Keyboard" to "Ctrl+Shift+C", "Trash" to "Nothing is kept here", "About" to "Version $CURRENT_VERSION",
        )
        for ((tab, shows) in tabs) {
            onNodeWithText(tab).performClick()
            waitForText(shows, substring = true)
            if (tab == "Appearance") choose("Theme", "Dracula")
            if (tab == "Terminal") {
                choose("Font size", "18")
                // String.format uses the JVM default locale, so %,d groups the digits the same
                // way, for example 50,000 lines.
                choose("Scrollback", "%,d lines".format(50_000))
            }
        }
        onNodeWithContentDescription("Close").performClick()
        assertEquals(1, closed)

        // A second state read from the same file proves the choices were written, not only held in
        // memory.
        val reloaded = DesktopSettingsState(AppSettingsStore(file))
        for (s in listOf(settings, reloaded)) {
            assertEquals(ThemeMode.DRACULA, s.themeMode)
            assertEquals(18f, s.terminalFontSize)
            assertEquals(50_000, s.terminalScrollback)
        }
    }

    @Test
    fun `the auto-lock time chosen in Security locks the vault when idle that long`() = runComposeUiTest {
        // The vault is not created yet, so the gate first shows the create screen.
        val vault = Vault(dir.resolve("vault.json"), crypto)
        val settings = DesktopSettingsState(AppSettingsStore(dir.resolve("settings.json")))
        // Closing the panel sets open to false, so the chrome switches to the Hosts text.
        var open by mutableStateOf(true)
        setContent {
            Themed {
                // As the desktop shell hands the setting to the gate.
                VaultGate(
                    vault, null, null, settings.autoLock.idleMs, isBusy = { false }, onLock = {}, onReset = {},
                    createScreen = { error, onCreate, _ -> DesktopCreateScreen(error, onCreate) },
                    unlockScreen = { error, bio, onUnlock, onBio, onForgot -> DesktopUnlockScreen(error, bio, onUnlock, onBio, onForgot) },
                    onboarding = null,
                    corruptedScreen = { DesktopCorruptedScreen(it) },
                    resetScreen = { onConfirm, onCancel -> DesktopResetScreen(onConfirm, onCancel) },
                    mountChrome = { if (open) SettingsPanel(settings, { open = false }) else Txt("Hosts") },
                )
            }
        }
        onNodeWithContentDescription("Master password").performTextInput("hunter22")
        onNodeWithContentDescription("Repeat master password").performTextInput("hunter22")
        onNodeWithText("Create vault").performClick()
        waitForText("Security")
        onNodeWithText("Security").performClick()
        // Security opens with 15 min as the lock time.
        waitForText("15 min")
        choose("Lock after", "1 min")
        onNodeWithContentDescription("Close").performClick()
        waitForText("Hosts")
        // The test moves the main clock 61,000 ms, one second past the 60,000 ms idle limit just
        // chosen.
        mainClock.advanceTimeBy(61_000)
        waitForText("Unlock your vault")
    }

    @Test
    fun `a newer release shows in the status bar and About until update checks are turned off`() = runComposeUiTest {
        ReleaseFeed(0, "99.0.0", "http://127.0.0.1/releases/99.0.0").use { feed ->
            System.setProperty("garrinor.updateFeed", feed.address)
            try {
                val vault = Vault(dir.resolve("vault.json"), crypto).apply { create("pw".toCharArray()) }
                val updates = updateNoticeController(vault, CoroutineScope(SupervisorJob() + Dispatchers.Default))
                // refresh may return no job. When it does return one, joining it lets the release
                // be fetched before anything is composed.
                runBlocking { updates.refresh()?.join() }
                setContent {
                    Themed {
                        CompositionLocalProvider(LocalUpdates provides updates) {
                            Column {
                                StatusBar()
                                SettingsPanel(DesktopSettingsState(AppSettingsStore(dir.resolve("settings.json"))), {})
                            }
                        }
                    }
                }
                waitForText("99.0.0 available")
                onNodeWithText("About").performClick()
                waitForText("Update available: 99.0.0")

                // This turns update checks off, and the release number then disappears from every
                // node.
                onNodeWithContentDescription("Check for updates").performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("99.0.0", substring = true)).fetchSemanticsNodes().isEmpty() }
                updates.refresh()
                // The count is still 1, so the refresh after turning checks off sent no request.
                assertEquals(1, feed.requests.get())
            } finally {
                System.clearProperty("garrinor.updateFeed")
            }
        }
    }
}
