/*
 * Walks the whole mobile app starting from an empty vault. It creates the vault, visits every tab
 * and every route that can be pushed, adds a host through the form, and connects that host to a
 * test SSH server. MobileDesignState is read directly to check which tab is shown and what the
 * route stack holds, and each "nav.back" press pops one route. The order matters, since the host
 * must be saved before its row, its detail page and its terminal can be opened.
 */
package app.garrinor.ui.mobile

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.ui.AppDependencies
import app.garrinor.ui.app.AppSettingsStore
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.app.MobileRoute
import app.garrinor.ui.app.MobileTab
import app.garrinor.ui.app.UiTags
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.host.testVault
import app.garrinor.ui.identity.CredentialManagerController
import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MobileDesignAppUiTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Waits up to fifteen seconds for any matching node, for screens that appear only after slow
     * work such as creating the vault or connecting.
     */
    private fun ComposeUiTest.waitFor(matcher: SemanticsMatcher) =
        waitUntil(timeoutMillis = 15_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `create the vault, open every tab and route, add a host, connect it into the terminal and go back`() = runComposeUiTest {
        TestSshServer().use { server ->
            val vault = testVault(dir)
            val hosts = HostManagerController(vault)
            val state = MobileDesignState(AppSettingsStore(dir.resolve("settings.json")))
            val deps = AppDependencies(vault = vault, transport = TestTransport(dir).transport, hosts = hosts, credentials = CredentialManagerController(vault))
            setContent { MobileDesignApp(deps, state = state) }
            onNodeWithContentDescription("Master password").performTextInput("hunter22")
            onNodeWithContentDescription("Repeat master password").performTextInput("hunter22")
            onNodeWithText("Create vault").performClick()
            // The hosts tab appearing marks that the vault exists and the app has moved past its
            // setup screen.
            waitFor(hasTestTag(UiTags.mobileTab(MobileTab.Hosts)))

            MobileTab.entries.forEach { tab ->
                onNodeWithTag(UiTags.mobileTab(tab)).performClick()
                waitForIdle()
                assertEquals(tab, state.tab)
            }
            // Terminal, Files and HostDetail need a host, so they are tested later; Vnc is taken
            // out here and added back at the end.
            val pushed = MobileRoute.entries - listOf(MobileRoute.Terminal, MobileRoute.Files, MobileRoute.HostDetail, MobileRoute.Vnc)
            (pushed + MobileRoute.Vnc).forEach { route ->
                if (route == MobileRoute.Vnc) state.push(route) else onNodeWithTag("more.${route.name}").performScrollTo().performClick()
                waitForIdle()
                // Each push leaves exactly one route, and back empties the stack again before the
                // next route.
                assertEquals(listOf(route), state.routes)
                onNodeWithTag("nav.back").performClick()
                waitForIdle()
                assertEquals(emptyList(), state.routes)
            }

            onNodeWithTag(UiTags.mobileTab(MobileTab.Hosts)).performClick()
            onNodeWithTag("hosts.new").performClick()
            onNodeWithContentDescription("Name").performTextInput("lab")
            onNodeWithContentDescription("Host address").performTextInput("127.0.0.1")
            onNodeWithContentDescription("Username").performTextInput("user")
            onNodeWithContentDescription("Port").performTextReplacement(server.port.toString())
            // Matching the description together with a set-text action picks the field that takes
            // the password text.
            onNode(hasContentDescription("Authentication") and hasSetTextAction()).performTextInput("secret")
            // The save button is scrolled into view first, since the form is taller than the
            // screen.
            onNodeWithTag("form.save").performScrollTo().performClick()
            // Saving finishes asynchronously, so the test waits for the host list to hold one
            // host.
            waitUntil { hosts.hosts.size == 1 }
            val host = hosts.hosts.single()

            // Tapping the row goes straight to the terminal, which shows once the key bar appears.
            onNodeWithTag("hosts.row.${host.id}").performClick()
            waitFor(hasTestTag("mobile.keybar"))
            assertEquals(listOf(MobileRoute.Terminal), state.routes)
            onNodeWithTag("nav.back").performClick()
            waitForIdle()
            assertEquals(emptyList(), state.routes)

            // Details, then its live session resumed, then its files; back walks the same way home.
            onAllNodesWithContentDescription("Edit").onFirst().performClick()
            onNodeWithText("Connect").performClick()
            waitFor(hasContentDescription("Files"))
            onNodeWithContentDescription("Files").performClick()
            waitForIdle()
            // Connect from the details pushes Terminal on top of HostDetail, and the Files button
            // pushes Files, making a stack three deep.
            assertEquals(listOf(MobileRoute.HostDetail, MobileRoute.Terminal, MobileRoute.Files), state.routes)
            // The file view lists "This computer", so the files screen has loaded.
            waitFor(hasText("This computer"))
            // The Back button in the file view pops one route; the two nav.back presses below then
            // pop Terminal and HostDetail.
            onNodeWithContentDescription("Back").performClick()
            waitForIdle()
            assertEquals(listOf(MobileRoute.HostDetail, MobileRoute.Terminal), state.routes)
            onNodeWithTag("nav.back").performClick()
            onNodeWithTag("nav.back").performClick()
            waitForIdle()
            assertEquals(emptyList(), state.routes)
        }
    }
}
