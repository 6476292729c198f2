/*
 * Exercises the mobile AI bar. An AiAssistantController pointed at an endpoint started by the test
 * yields a terminal controller under the strict policy. MobileAiBarInput turns a typed request
 * into a proposed command, which reaches the LoopSession only after confirmation; a destructive
 * command needs a second tap. The scope and the endpoint are released in finally, so a failed
 * assertion still stops them.
 */
package app.garrinor.ui.mobile

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.ai.AiPolicy
import app.garrinor.shared.ai.AiSettings
import app.garrinor.stubs.ai.StandInAiEndpoint
import app.garrinor.ui.ai.AiAssistantController
import app.garrinor.ui.ai.aiProviderFactory
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.terminal.LoopSession
import app.garrinor.ui.terminal.TerminalScreenState
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MobileAiBarUiTest {
    /**
     * Matching is on the whole text rather than a substring, so the proposed command must appear
     * as a node of its own.
     */
    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 10_000) {
        onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The request is typed into the "Ask for a command…" field and sent with the keyboard action,
     * not with a button.
     */
    private fun ComposeUiTest.request(text: String) {
        onNodeWithContentDescription("Ask for a command…").performTextInput(text)
        onNodeWithContentDescription("Ask for a command…").performImeAction()
    }

    @Test
    fun `a request becomes a command that runs only when confirmed, a destructive one only on a second tap`() = runComposeUiTest {
        val endpoint = StandInAiEndpoint(0, "sk-test").start()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val ai = AiAssistantController(
            AiSettings(enabled = true, baseUrl = endpoint.baseUrl, apiKey = "sk-test", model = "standin-code"),
            {}, aiProviderFactory(null), scope,
        )
        val controller = ai.terminalController(AiPolicy.Strict)
        val session = LoopSession()
        val terminal = TerminalScreenState(session, scope)
        try {
            setContent {
                GarrinorTheme(ThemeMode.NIGHT_SEA) {
                    CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())) {
                        MobileAiBarInput(controller, terminal)
                    }
                }
            }
            request("show disk space")
            waitForText("df -h")
            // The empty input shows that a proposal by itself sends nothing to the session.
            assertEquals("", session.input, "nothing runs before confirm")
            onNodeWithText("Run").performClick()
            // Once confirmed, the command goes out followed by a carriage return, so the shell
            // runs it.
            waitUntil(timeoutMillis = 5_000) { session.input == "df -h\r" }

            request("delete the folder /srv/old-site")
            waitForText("rm -rf /srv/old-site")
            // A delete command carries a "Deletes files" warning next to the proposal.
            onNodeWithText("Deletes files").assertExists()
            onNodeWithText("Run anyway").performClick()
            waitForText("Confirm run")
            // The session input still ends with the first command, so nothing from the second
            // request has gone out yet.
            assertEquals("df -h\r", session.input, "the first tap only arms a destructive command")
            onNodeWithText("Confirm run").performClick()
            // The second tap sends the delete command after the earlier one, with its own carriage
            // return.
            waitUntil(timeoutMillis = 5_000) { session.input == "df -h\rrm -rf /srv/old-site\r" }
        } finally {
            scope.cancel()
            endpoint.stop()
        }
    }
}
