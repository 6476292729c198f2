/*
 * Renders SnippetPanel inside the theme and the composition locals it reads, with a host list from
 * HostManagerController over the same vault. A LocalRunSnippetOnHost callback records every call
 * it gets. Clicking "Run on host…" and then the host's label must call that callback once, with
 * the host, the snippet filled in from the vault plus a trailing carriage return, and the secret
 * values.
 */
package app.garrinor.ui.snippet

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.fastCrypto
import app.garrinor.shared.vault.putAs
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalRunSnippetOnHost
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.host.HOST_KIND
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SnippetPanelUiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `run on host sends the filled-in line and its secrets for the chosen SSH host`() = runComposeUiTest {
        val vault = Vault(dir.resolve("vault.json"), fastCrypto).apply {
            create("pw".toCharArray())
            putAs(Credential.KIND, "c1", Credential("c1", "prod-db", CredentialSecret.Password("s3cret")))
        }
        val host = Host("h1", "db-1", "10.0.0.1", 22, "root", ConnectionType.SSH)
        // The host is stored under HOST_KIND in the same vault HostManagerController reads, which
        // is how "db-1" comes to be offered in the picker.
        vault.putAs(HOST_KIND, host.id, host)
        val snippets = SnippetManager(vault).apply { save(null, "Show", "echo \${{vault:prod-db}}", null, null) }
        val hosts = HostManagerController(vault)
        val runs = mutableListOf<Triple<Host, String, List<String>>>()
        setContent {
            GarrinorTheme(ThemeMode.DAYBREAK) {
                // The run callback only records its arguments, so the test sees exactly what the
                // panel passes out for the chosen host.
                CompositionLocalProvider(
                    LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols()),
                    LocalHosts provides hosts,
                    LocalRunSnippetOnHost provides { h, line, secrets -> runs += Triple(h, line, secrets) },
                ) {
                    SnippetPanel(snippets, {})
                }
            }
        }
        onNodeWithContentDescription("Run on host…").performClick()
        onNodeWithText("db-1").performClick()
        // The placeholder resolved to the credential's password "s3cret" and "\r" was appended,
        // and that password is also passed on as the only secret.
        assertEquals(listOf(Triple(host, "echo s3cret\r", listOf("s3cret"))), runs)
    }
}
