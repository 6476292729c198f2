/*
 * Tests how SnippetManager runs a saved snippet whose `${{vault:NAME}}` placeholders are filled
 * from credentials in a Vault. The filled-in text and the list of secret values go to a sink the
 * caller passes in. The first test feeds that sink into a live TerminalScreenState, so the shell
 * really runs the line while the command history shows it masked. The second checks when a run
 * stops in pendingRun instead of sending, and how completeRun and dismissRun settle it.
 */
package app.garrinor.ui.snippet

import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.fastCrypto
import app.garrinor.shared.vault.putAs
import app.garrinor.ui.runbook.ShellSession
import app.garrinor.ui.terminal.TerminalScreenState
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SnippetManagerTest {
    @TempDir
    lateinit var dir: Path
    /**
     * A SupervisorJob keeps one failing child from cancelling the others, and stop() cancels the
     * whole scope after each test so the terminal's coroutines do not outlive it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The vault is built lazily because JUnit injects the TempDir `dir` only after the instance is
     * constructed, so an eager initializer would read the lateinit before it is set.
     */
    private val vault by lazy {
        Vault(dir.resolve("vault.json"), fastCrypto).apply {
            create("pw".toCharArray())
            putAs(Credential.KIND, "c1", Credential("c1", "prod-db", CredentialSecret.Password("s3cret")))
        }
    }

    @AfterEach
    fun stop() = scope.cancel()

    @Test
    fun `a snippet with a vault secret is typed with the secret filled in and masked where it is shown`() {
        val session = ShellSession()
        val terminal = TerminalScreenState(session, scope)
        val snippets = SnippetManager(vault)
        // `tr s S` upper-cases every s in the shell's output, so "S3cret" can only appear once the
        // shell has run the line with the secret filled in, never from the typed input echoed
        // back.
        val id = snippets.save(null, "Show", "echo \${{vault:prod-db}} | tr s S", "db", null).id
        snippets.run(id, terminal.recording, sendWithNewline = true) { text, secrets -> terminal.sendUserInputGuarded(text, secrets) }
        // Polls every 20 ms and gives up after 10 s.
        runBlocking { withTimeout(10_000) { while ("S3cret" !in terminal.output) delay(20) } }
        // The recorded command keeps the secret masked as four bullets, so "s3cret" never reaches
        // executedCommands.
        assertEquals(listOf("echo •••• | tr s S"), terminal.executedCommands)
        assertEquals("echo •••• | tr s S", maskSecrets("echo s3cret | tr s S", listOf("s3cret")))
        // A list shows the command as written, placeholder and all.
        assertEquals("echo \${{vault:prod-db}} | tr s S", SnippetManager(vault).snippets.single().snippet.command)
        runBlocking { session.close() }
    }

    @Test
    fun `a run that lacks a vault name or would record its secrets waits for the dialog`() {
        val snippets = SnippetManager(vault)
        val sent = mutableListOf<Pair<String, List<String>>>()
        val sink = { text: String, secrets: List<String> -> sent += text to secrets; Unit }
        val missing = snippets.save(null, "Login", "login \${{vault:nope}} \${{vault:prod-db}}", null, null).id
        val plain = snippets.save(null, "Uptime", "uptime", null, null).id
        val secret = snippets.save(null, "Db", "psql \${{vault:prod-db}}", null, null).id

        // "nope" has no credential, so the run waits in pendingRun with only "nope" listed as
        // missing, while prod-db resolves from the vault.
        snippets.run(missing, recording = false, sendWithNewline = false, sink)
        assertEquals(listOf("nope"), snippets.pendingRun?.missing)
        // An empty map leaves "nope" unfilled, so the run stays pending and nothing is sent.
        snippets.completeRun(emptyMap())
        assertTrue(sent.isEmpty())
        // With "nope" filled, the line goes out once. The typed value and the vault secret are
        // both listed as secrets, in placeholder order, and no "\r" is added because
        // sendWithNewline is false.
        snippets.completeRun(mapOf("nope" to "typed"))
        assertEquals(listOf("login typed s3cret" to listOf("typed", "s3cret")), sent)
        assertNull(snippets.pendingRun)

        // A line with no placeholders is sent even while recording, with "\r" appended for the
        // newline.
        snippets.run(plain, recording = true, sendWithNewline = true, sink)
        assertEquals("uptime\r", sent.last().first)
        // With recording on, a line that holds a vault secret stops in pendingRun with recording
        // set instead of being typed.
        snippets.run(secret, recording = true, sendWithNewline = true, sink)
        assertTrue(snippets.pendingRun!!.recording)
        snippets.dismissRun()
        assertNull(snippets.pendingRun)
        // Only the two earlier sends happened, because dismissing the pending run sent nothing.
        assertEquals(2, sent.size)
    }
}
