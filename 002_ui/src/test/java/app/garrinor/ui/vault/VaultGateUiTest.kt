package app.garrinor.ui.vault

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.KdfParams
import app.garrinor.shared.vault.Vault
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_MEMLIMIT_MIN
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_OPSLIMIT_MIN
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class VaultGateUiTest {
    @TempDir
    lateinit var dir: Path

    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 5_000) {
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ComposeUiTest.submitPassword(label: String, password: String, button: String) {
        onNodeWithContentDescription(label).performTextInput(password)
        onNodeWithText(button).performClick()
    }

    @Test
    fun `create, lock, wrong and right password, idle lock, corrupted file and reset through the screens`() = runComposeUiTest {
        val file = dir.resolve("vault.json")
        val vault = Vault(file, IonspinVaultCrypto(KdfParams(crypto_pwhash_OPSLIMIT_MIN.toLong(), crypto_pwhash_MEMLIMIT_MIN)))
        var teardowns = 0
        val resets = mutableListOf<ResetScope>()
        setContent {
            GarrinorTheme(ThemeMode.DAYBREAK) {
                CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())) {
                    VaultGate(
                        vault, null, null, idleMs = 60_000, isBusy = { false },
                        onLock = { teardowns++ }, onReset = { resets += it },
                        createScreen = { error, onCreate, _ -> DesktopCreateScreen(error, onCreate) },
                        unlockScreen = { error, bio, onUnlock, onBio, onForgot -> DesktopUnlockScreen(error, bio, onUnlock, onBio, onForgot) },
                        onboarding = null,
                        corruptedScreen = { DesktopCorruptedScreen(it) },
                        resetScreen = { onConfirm, onCancel -> DesktopResetScreen(onConfirm, onCancel) },
                        mountChrome = { onLock -> Column { Txt("Hosts"); PrimaryButton("Lock now", onLock) } },
                    )
                }
            }
        }
        onNodeWithContentDescription("Master password").performTextInput("hunter22")
        submitPassword("Repeat master password", "hunter22", "Create vault")
        waitForText("Hosts")

        onNodeWithText("Lock now").performClick()
        waitForText("Unlock your vault")
        assertEquals(1, teardowns)
        submitPassword("Master password", "hunter23", "Unlock")
        waitForText("Wrong master password.")
        submitPassword("Master password", "hunter22", "Unlock")
        waitForText("Hosts")

        mainClock.advanceTimeBy(61_000)
        waitForText("Unlock your vault")
        assertEquals(2, teardowns)

        Files.writeString(file, "{\"format\":\"garrinor-vault\"}")
        submitPassword("Master password", "hunter22", "Unlock")
        waitForText("The vault can't be read")
        onNodeWithContentDescription(RESET_CONFIRM_WORD).performTextInput(RESET_CONFIRM_WORD)
        onNodeWithText("Erase vault").performClick()
        waitForText("Reset the vault?")
        onNodeWithText("Erase vault").performClick()
        waitForText("Create your vault")
        assertEquals(listOf(ResetScope.ThisDevice), resets)
        assertEquals(false, Files.exists(file))
    }
}
