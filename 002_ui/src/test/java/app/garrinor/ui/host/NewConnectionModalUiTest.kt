/*
 * Drives the new-connection form end to end against a local SSH test server. A vault is created,
 * host and credential controllers are built on it, and both reach the form through composition
 * locals together with the test transport. The test fills every field, runs the connection test
 * and waits for its success text, then saves. It checks that the host list, the save callback and
 * the credential store all agree. Save is clicked only after "Connected" appears, so the host that
 * gets stored is one the transport has already reached.
 */
package app.garrinor.ui.host

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.TestSshServer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.ui.app.LocalCredentials
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalTestTransport
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class NewConnectionModalUiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the form tests the connection and saves the host with its password and a typed tag`() = runComposeUiTest {
        TestSshServer().use { server ->
            val vault = testVault(dir).apply { create("pw".toCharArray()) }
            val hosts = HostManagerController(vault)
            val credentials = CredentialManagerController(vault)
            val transport = TestTransport(dir).transport
            var saved: Host? = null
            var closed = false
            setContent {
                GarrinorTheme(ThemeMode.DAYBREAK) {
                    CompositionLocalProvider(
                        LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols()),
                        LocalHosts provides hosts,
                        LocalCredentials provides credentials,
                        LocalTestTransport provides transport,
                    ) {
                        // The first lambda sets closed, which the test waits on after saving; the
                        // second captures the host that the form hands back on save.
                        NewConnectionModalContent(HostSection.Connections, null, null, { closed = true }, { saved = it })
                    }
                }
            }
            onNodeWithContentDescription("prod-web-01").performTextInput("web")
            onNodeWithContentDescription("192.168.1.45 or example.com").performTextInput("127.0.0.1")
            // The port field is replaced rather than typed into, so whatever it held before gives
            // way to the server's own port.
            onNodeWithContentDescription("22").performTextReplacement(server.port.toString())
            onNodeWithContentDescription("root or username").performTextInput("user")
            onNodeWithContentDescription("Password").performTextInput("secret")
            onNodeWithTag("form.tag").performTextInput("lab")

            onNodeWithTag("form.test").performClick()
            // The connection test goes over the network to the server, so the wait is long and
            // matches "Connected" anywhere inside the status text.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Connected", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("form.save").performClick()
            waitUntil(timeoutMillis = 5_000) { closed }

            val host = hosts.hosts.single()
            assertEquals(host, saved)
            // The four fields are compared as one list, so a mismatch shows all of them at once;
            // the typed tag becomes the host's single tag.
            assertEquals(listOf("web", "127.0.0.1", "user", "lab"), listOf(host.label, host.address, host.username, host.tags.single()))
            assertEquals(server.port, host.port)
            // The password is not stored on the host; it is found through credentialId, which
            // shows the form saved it as a separate credential.
            assertEquals(CredentialSecret.Password("secret"), credentials.find(host.credentialId)?.secret)
        }
    }
}
