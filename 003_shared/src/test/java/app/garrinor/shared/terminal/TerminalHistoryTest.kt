package app.garrinor.shared.terminal

import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.fastCrypto
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals

class TerminalHistoryTest {
    @TempDir
    lateinit var dir: Path

    private val password = "pw".toCharArray()

    private fun vault() = Vault(dir.resolve("vault.json"), fastCrypto)

    private fun TerminalHistoryStore.commands() = records().associate { it.key to it.commands }

    @Test
    fun `saves merge and move repeats up, outlive the vault session, and deletes reach every host`() = runBlocking {
        val first = vault().apply { create(password) }
        VaultTerminalHistoryStore(first).apply {
            save("h1", listOf("ls", "cd /tmp", "ls", " "), "db")
            save("h1", listOf("cd /tmp", "make"), "db-2")
            save("h2", listOf("make", "top"), "web")
            save("h3", (1..600).map { "c$it" }, "big")
        }
        first.lock()

        val vault = vault().apply { unlock(password) }
        val store = VaultTerminalHistoryStore(vault)
        val h3 = store.records().single { it.key == "h3" }.commands
        assertEquals(listOf("c101", "c600"), listOf(h3.first(), h3.last()))
        assertEquals("db-2", store.records().single { it.key == "h1" }.label)
        assertEquals(listOf("ls", "cd /tmp", "make"), store.commands()["h1"])

        store.deleteCommand("make")
        assertEquals(listOf("ls", "cd /tmp"), store.commands()["h1"])
        assertEquals(listOf("top"), store.commands()["h2"])

        vault.lock()
        assertEquals(emptyList(), store.records())
        store.save("h1", listOf("rm -rf /"), "db")
        store.deleteCommand("ls")
        vault.unlock(password)
        assertEquals(listOf("ls", "cd /tmp"), store.commands()["h1"])
    }

    @Test
    fun `suggestions put the current host first, then closer matches, then newer ones`() {
        val records = listOf(
            TerminalHistoryRecord("h1", "db", listOf("git status", "ls -la", "grep x"), 100),
            TerminalHistoryRecord("h2", "web", listOf("status-check", "git stash", "ls -la", "make"), 200),
        )
        fun commands(key: String?, query: String) = commandSuggestions(records, key, query).map { it.command }

        // Each command once; "ls -la" counts as the current host's and as new as its latest use.
        assertEquals(
            listOf("ls -la", "grep x", "git status", "make", "git stash", "status-check"),
            commands("h1", ""),
        )
        assertEquals(listOf("status-check", "git stash", "git status"), commands(null, "STA"))
        assertEquals(
            listOf(
                CommandSuggestion("git status", listOf(0, 4, 5), fromCurrentHost = true, hostLabel = "db"),
                CommandSuggestion("git stash", listOf(0, 4, 5), fromCurrentHost = false, hostLabel = "web"),
            ),
            commandSuggestions(records, "h1", "gst"),
        )
    }
}
