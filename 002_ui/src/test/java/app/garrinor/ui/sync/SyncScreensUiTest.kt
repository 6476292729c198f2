/*
 * Drives the desktop VaultGate through Compose UI tests against a sync server, finding fields by
 * content description and buttons by their text. One test creates a vault and then an account on
 * the sync onboarding screen that follows. The other joins a second device from the create screen
 * with a pairing code, without creating a vault first. Both wait for the "Hosts" text drawn by
 * mountChrome, which shows the gate has let the user through, and then check the coordinator's
 * status or vault.
 */
package app.garrinor.ui.sync

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.fastCrypto
import app.garrinor.stubs.sync.SyncStandInServer
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import app.garrinor.ui.vault.DesktopCreateScreen
import app.garrinor.ui.vault.DesktopUnlockScreen
import app.garrinor.ui.vault.VaultGate
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class SyncScreensUiTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A new server per test instance keeps account ids such as "alice" free in each test.
     */
    private val server = SyncStandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterTest
    fun stop() {
        scope.cancel()
        server.close()
    }

    private fun device(name: String): SyncCoordinator {
        val folder = Files.createDirectories(dir.resolve(name))
        // The vault is left uncreated, so the gate opens on its create screen.
        return SyncCoordinator(Vault(folder.resolve("vault.json"), fastCrypto), fastCrypto, folder, name, "test", scope)
    }

    /** The gate as the desktop shell mounts it: sync offered after a new vault, joining on the create screen. */
    private fun ComposeUiTest.gate(sync: SyncCoordinator) = setContent {
        GarrinorTheme(ThemeMode.DAYBREAK) {
            CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())) {
                // onLock goes to pauseForLock so locking drops the sync session, and the screens
                // these tests never reach are left empty.
                VaultGate(
                    sync.vault, null, null, idleMs = null, isBusy = { false }, onLock = sync::pauseForLock, onReset = {},
                    createScreen = { error, onCreate, onPaired -> DesktopCreateScreen(error, onCreate, sync, onPaired) },
                    unlockScreen = { error, bio, onUnlock, onBio, onForgot -> DesktopUnlockScreen(error, bio, onUnlock, onBio, onForgot) },
                    onboarding = { done -> SyncOnboardingScreen(sync, done) },
                    corruptedScreen = {},
                    resetScreen = { _, _ -> },
                    mountChrome = { Txt("Hosts") },
                )
            }
        }
    }

    /**
     * onAllNodes(...).fetchSemanticsNodes() returns an empty list instead of failing when nothing
     * matches, so it can be polled for up to 10 s.
     */
    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 10_000) {
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * performTextReplacement replaces the field's whole content, so calling it twice leaves only
     * the last text.
     */
    private fun ComposeUiTest.type(field: String, text: String) = onNodeWithContentDescription(field).performTextReplacement(text)

    @Test
    fun anAccountIsCreatedRightAfterANewVault() = runComposeUiTest {
        val sync = device("a")
        gate(sync)
        type("Master password", "account-pass")
        type("Repeat master password", "account-pass")
        onNodeWithText("Create vault").performClick()
        // "Set up sync" appears only once the vault exists, showing that onboarding follows vault
        // creation.
        waitForText("Set up sync")
        type("Server address", server.url)
        type("Account ID", "alice")
        type("Account password", "account-pass")
        onNodeWithText("Create account").performClick()
        waitForText("Hosts")
        assertEquals("alice", assertIs<SyncStatus.Online>(sync.status.value).accountId)
    }

    @Test
    fun aNewDeviceJoinsByPairingCodeInsteadOfCreatingAVault() = runComposeUiTest {
        val a = device("a")
        a.vault.create("account-pass".toCharArray())
        a.vault.put("host", "h1", """{"label":"web"}""")
        // setUp and startPairing suspend and the UI test body does not, so they run under
        // runBlocking before any content is set.
        val offer = runBlocking {
            a.setUp(server.url, "alice", "account-pass".toCharArray(), createAccount = true)
            assertIs<PairingStart.Ready>(a.startPairing()).offer
        }
        val b = device("b")
        gate(b)
        // The join path starts from the create screen itself, so b never creates a vault of its
        // own first.
        onNodeWithText("Join with a pairing code").performClick()
        type("Pairing code", offer.code)
        type("Server address", server.url)
        type("Master password", "b-password")
        type("Repeat master password", "b-password")
        onNodeWithText("Join").performClick()
        waitForText("Hosts")
        // The record reached b only by the pairing join, since b started with no vault.
        assertEquals("""{"label":"web"}""", b.vault.get("host", "h1")?.data)
    }
}
