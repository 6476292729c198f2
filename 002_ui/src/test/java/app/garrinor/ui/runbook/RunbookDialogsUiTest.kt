/*
 * Renders the runbook start dialog with its run panel, and the snippet run dialog, then drives
 * them by clicks and typing. Runbook commands go to a real local shell through a
 * TerminalScreenState, so a file written by a command proves that the step ran. The snippet test
 * records what the dialog sends instead of using a terminal. Every dialog is wrapped in the theme
 * and fonts by one helper.
 */
package app.garrinor.ui.runbook

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.runbook.Runbook
import app.garrinor.shared.runbook.RunbookStep
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.fastCrypto
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.snippet.SnippetManager
import app.garrinor.ui.snippet.SnippetRunDialog
import app.garrinor.ui.terminal.TerminalScreenState
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class RunbookDialogsUiTest {
    @TempDir
    lateinit var dir: Path
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * Each test's content gets the DAYBREAK theme and the design fonts, which the dialogs read
     * from LocalFonts.
     */
    private fun ComposeUiTest.show(content: @Composable () -> Unit) = setContent {
        GarrinorTheme(ThemeMode.DAYBREAK) {
            CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())) {
                Box { content() }
            }
        }
    }

    /**
     * Dialogs appear once their state changes, so this waits up to 10 s for the text before
     * clicking.
     */
    private fun ComposeUiTest.click(text: String) {
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(text).performClick()
    }

    @Test
    fun `the start dialog starts the run and the run panel confirms its write step`() = runComposeUiTest {
        val session = ShellSession()
        val terminal = TerminalScreenState(session, scope)
        // The target takes the same arguments as RunbookRunnerTest's target: send, expect, mark,
        // output version, label and liveness all come from the terminal.
        val target = RunbookTarget(
            "s1", terminal::sendUserInputGuarded, terminal::expectStep, terminal::takeMark,
            { terminal.outputVersion }, "local", { terminal.isLive },
        )
        val runner = RunbookRunner(scope)
        val written = dir.resolve("written")
        val steps = listOf(RunbookStep.Command("echo a"), RunbookStep.Command("touch '$written'", write = true))
        // requestStart only prepares the run. Pressing Start in the dialog is what begins it.
        runner.requestStart(Runbook("rb", "Deploy", steps = steps), target, recording = false)
        show {
            RunbookStartDialog(runner)
            // The panel is composed only once a run exists, so it appears after Start.
            runner.run?.let { RunbookRunPanel(runner, it) }
        }
        click("Start")
        // The second step is a write step, so it waits for "Run step". The file existing
        // afterwards shows the confirmation let it run.
        click("Run step")
        waitUntil(timeoutMillis = 10_000) { runner.phase == RunbookPhase.DONE }
        assertTrue(Files.exists(written))
        // close suspends, so it runs under runBlocking.
        runBlocking { session.close() }
    }

    @Test
    fun `the snippet run dialog sends the value typed for a missing vault name`() = runComposeUiTest {
        val snippets = SnippetManager(Vault(dir.resolve("vault.json"), fastCrypto).apply { create("pw".toCharArray()) })
        val sent = mutableListOf<Pair<String, List<String>>>()
        // The snippet names a vault entry "nope" that the empty vault does not hold, so the dialog
        // asks for a value for it.
        val id = snippets.save(null, "Login", "login \${{vault:nope}}", null, null).id
        // The callback collects each sent text together with the secrets used in it.
        snippets.run(id, recording = false, sendWithNewline = true) { text, secrets -> sent += text to secrets }
        show { SnippetRunDialog(snippets) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Run")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Value for nope").performTextInput("typed")
        click("Run")
        // sendWithNewline adds "\r", and the typed value is reported as a secret of the send.
        assertEquals(listOf("login typed\r" to listOf("typed")), sent)
    }
}
