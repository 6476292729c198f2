/*
 * Checks that clicking a host group's header in the host list hides the group's rows, keeps
 * showing how many hosts it holds, and reports the set of folded groups through
 * DesktopDesignState's callback. A second click unfolds the group and reports an empty set.
 */
package app.garrinor.ui.host

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.vault.putAs
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class HostListUiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a click on a group header folds its rows, keeps the count and stores the folded groups`() = runComposeUiTest {
        // `testVault` comes from HostsTest and is created with a password before any host is
        // written.
        val vault = testVault(dir).apply { create("pw".toCharArray()) }
        // Two hosts share the group lab, so the folded header still shows a count of 2.
        listOf("a", "b").forEach { vault.putAs(HOST_KIND, it, Host(it, "web-$it", "10.0.0.1", 22, "root", ConnectionType.SSH, group = "lab")) }
        val hosts = HostManagerController(vault)
        var stored: Set<String>? = null
        // The callback records each new set of folded groups.
        val state = DesktopDesignState(onCollapsedGroupsChange = { stored = it })
        setContent {
            GarrinorTheme(ThemeMode.DAYBREAK) {
                CompositionLocalProvider(
                    LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols()),
                    LocalHosts provides hosts,
                ) {
                    // HostList reads the hosts through `LocalHosts` provided above.
                    HostList(HostSection.Connections, emptyList(), {}, {}, {}, {}, collapse = state)
                }
            }
        }
        // The header shows the group name in upper case.
        onNodeWithText("LAB").performClick()
        onNodeWithTag("hosts.row.a").assertDoesNotExist()
        onNodeWithText("2").assertExists()
        assertEquals(setOf("lab"), stored)
        onNodeWithText("LAB").performClick()
        onNodeWithTag("hosts.row.a").assertExists()
        // Unfolding reports an empty set, not null.
        assertEquals(emptySet(), stored)
    }
}
