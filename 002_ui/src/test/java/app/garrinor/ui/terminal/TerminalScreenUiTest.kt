/*
 * Renders the real terminal screen in a Compose test over a loopback session. It checks that key
 * presses reach the session as bytes, that Ctrl+Shift+F opens find, and that a click is reported
 * to a program that turned on mouse tracking. Each step waits on the state or the session, because
 * the state works on its own background scope.
 */
package app.garrinor.ui.terminal

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.unit.dp
import androidx.compose.ui.geometry.Offset
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Test
import kotlin.test.assertNotNull

@OptIn(ExperimentalTestApi::class)
class TerminalScreenUiTest {
    @Test
    fun `the screen types keys, opens find and hands clicks to a mouse-mode program`() = runComposeUiTest {
        // The scope belongs to this test and is cancelled at the end.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val session = LoopSession()
        val state = TerminalScreenState(session, scope)
        setContent {
            GarrinorTheme(ThemeMode.NIGHT_SEA) {
                // The screen is given the UI, monospace and symbol fonts through LocalFonts.
                CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())) {
                    TerminalScreen(state, Modifier.size(640.dp, 400.dp))
                }
            }
        }
        session.print("$ ")
        // Layout must size the grid and send a first resize before input is meaningful.
        waitUntil(timeoutMillis = 5_000) { state.cols > 0 && session.sizes.isNotEmpty() }
        // With tracking still off, this click is not reported and only precedes the typing.
        onRoot().performMouseInput { click(Offset(100f, 100f)) }
        onRoot().performKeyInput {
            pressKey(Key.L)
            pressKey(Key.S)
            pressKey(Key.Enter)
        }
        // Enter is sent as a carriage return.
        waitUntil(timeoutMillis = 5_000) { session.input == "ls\r" }
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.F) } } }
        waitForIdle()
        // An open search has a non-null query.
        assertNotNull(state.search.query)
        // Find is closed again before the mouse part, which expects the click to go to the
        // terminal.
        state.search.close()

        session.print("\u001b[?1000h\u001b[?1006h")
        waitUntil(timeoutMillis = 5_000) { state.mouseTracking != app.garrinor.shared.terminal.MouseTracking.Off }
        waitForIdle()
        // Button 0 with no modifiers. The exact cell depends on layout, so the check accepts any
        // coordinates.
        onRoot().performMouseInput { click(Offset(30f, 30f)) }
        // The press and its release, both reported at the clicked cell.
        waitUntil(timeoutMillis = 5_000) { Regex("\u001b\\[<0;\\d+;\\d+[Mm]").findAll(session.input).count() == 2 }
        scope.cancel()
    }
}
