/*
 * Starts the mobile UI in a desktop window. The prompt controllers, the app dependencies and the
 * design state are built once, before the Compose application starts. Then a 400 by 820 dp window
 * opens, with its content wrapped in the locale provider, then the theme, then MobileDesignApp.
 */
package app.garrinor.ui.mobile

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.connection.KeyboardInteractivePromptController
import app.garrinor.ui.i18n.ProvideAppLocale
import app.garrinor.ui.realAppDependencies
import app.garrinor.ui.reloadAfterUnlock
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.trust.HostTrustPromptController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Runs the mobile UI in a phone-sized window, on the data folder's vault; biometrics are the stand-in's. */
fun main() {
    // Each prompt controller goes both into realAppDependencies and into MobileDesignApp, so the
    // connection code and the UI share one instance of each.
    val keyboardInteractive = KeyboardInteractivePromptController()
    val hostTrust = HostTrustPromptController()
    // SupervisorJob keeps a failing child coroutine from cancelling the scope and its other
    // children, and the work runs on the IO dispatcher.
    val deps = realAppDependencies(CoroutineScope(SupervisorJob() + Dispatchers.IO), keyboardInteractive, hostTrust)
    // The state is created outside application, so recomposition never replaces it and it lasts as
    // long as the process.
    val state = MobileDesignState()
    application {
        Window(::exitApplication, rememberWindowState(size = DpSize(400.dp, 820.dp)), title = "Garrinor") {
            ProvideAppLocale(state.uiLanguage) {
                GarrinorTheme(state.themeMode) {
                    // Unlocking the vault reloads the dependencies through reloadAfterUnlock. A
                    // vault reset tells sync to forget, and does nothing when sync is null.
                    MobileDesignApp(
                        deps, keyboardInteractive, hostTrust, state,
                        onVaultUnlocked = deps::reloadAfterUnlock, onVaultReset = { deps.sync?.forgetAfterReset() },
                    )
                }
            }
        }
    }
}
