package app.garrinor.ui.ai

import app.garrinor.shared.ai.AiChatDelta
import app.garrinor.shared.ai.AiChatRequest
import app.garrinor.shared.ai.AiEndpoint
import app.garrinor.shared.ai.AiPolicy
import app.garrinor.shared.ai.AiProvider
import app.garrinor.shared.ai.AiProviderKind
import app.garrinor.shared.ai.AiRole
import app.garrinor.shared.ai.AiRoute
import app.garrinor.shared.ai.AiSettings
import app.garrinor.shared.ai.AiSettingsStore
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.fastCrypto
import app.garrinor.stubs.ai.StandInAiEndpoint
import app.garrinor.stubs.ai.StandInLocalAi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

private const val KEY = "sk-test"

/**
 * Polls every 10 ms and gives up after 10 s with a timeout exception. The final assert adds the
 * label when the condition read true inside the loop but false again here.
 */
internal fun until(what: String, check: () -> Boolean) = runBlocking {
    withTimeout(10_000) { while (!check()) delay(10) }
    assertTrue(check(), what)
}

class AiAssistantTest {
    @TempDir
    lateinit var dir: Path
    /**
     * The SupervisorJob keeps one failed controller job from cancelling the rest.
     * Dispatchers.Default runs them off the test thread, which only polls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * JUnit makes a fresh test instance per test, so each test gets its own started endpoint,
     * stopped in stop.
     */
    private val endpoint = StandInAiEndpoint(0, KEY).start()
    /**
     * Counts provider builds, so a zero count proves no request was ever attempted.
     */
    private val requests = AtomicInteger()

    // Calls [onDelta] as each piece of an answer arrives, before the controller has taken it in.
    private var onDelta: () -> Unit = {}
    /**
     * Builds the real provider and wraps it by delegation; only chat is overridden, to hook each
     * delta.
     */
    private val factory: (AiEndpoint) -> AiProvider = { ep ->
        requests.incrementAndGet()
        val real = aiProviderFactory(StandInLocalAi(dir.resolve("models")))(ep)
        object : AiProvider by real {
            // onEach runs before the delta travels downstream, which is what lets onDelta observe
            // the controller one step behind.
            override fun chat(request: AiChatRequest): Flow<AiChatDelta> = real.chat(request).onEach { onDelta() }
        }
    }

    @AfterEach
    fun stop() {
        scope.cancel()
        endpoint.stop()
    }

    private fun assistant(settings: AiSettings = AiSettings(enabled = true, baseUrl = endpoint.baseUrl, apiKey = KEY, model = "standin-code")) =
        AiAssistantController(settings, {}, factory, scope)

    @Test
    fun `endpoint, key and model are saved to the vault, the model list loads and a question streams its answer`() {
        val vault = Vault(dir.resolve("vault.json"), fastCrypto)
        // Reading through a store before the vault is created must not fail; it yields the
        // defaults.
        assertEquals(AiSettings(), AiSettingsStore(vault).load(), "a locked vault reads as the defaults")
        vault.create("pw".toCharArray())
        val store = AiSettingsStore(vault)
        // store::save persists changes and store::load lets the controller reread settings.
        val ai = AiAssistantController(store.load(), store::save, factory, scope, store::load)
        ai.setEnabled(true)
        val form = ByokModelState(ai)
        form.onEndpointChange(endpoint.baseUrl)
        form.onKeyChange(KEY)
        form.refresh()
        // The model list loads asynchronously, and the hint turns to REFRESHED once the endpoint's
        // models arrive.
        until("models listed") { form.hint == ByokHint.REFRESHED }
        assertEquals(endpoint.models, form.models)
        form.onSelectModel("standin-chat")
        ai.save(form.key, form.model, form.baseUrl)
        form.markSaved()
        // A fresh store reading back the values proves the save reached the vault, not just
        // memory.
        assertEquals(
            AiSettings(enabled = true, baseUrl = endpoint.baseUrl, apiKey = KEY, model = "standin-chat"),
            AiSettingsStore(vault).load(),
        )
        assertTrue(ai.ready)

        val seen = CopyOnWriteArrayList<String>()
        // Records the partial answer held each time a new piece arrives.
        onDelta = { ai.streaming?.let(seen::add) }
        ai.ask("How do I see free disk space?")
        // Two turns means the user's question plus the finished assistant answer.
        until("answered") { !ai.busy && ai.turns.size == 2 }
        val answer = ai.turns.last()
        assertEquals(AiRole.ASSISTANT, answer.role)
        assertTrue("df -h" in answer.text, answer.text)
        // More than three distinct snapshots, each a prefix of the final text, shows the answer
        // grew piece by piece rather than arriving at once.
        assertTrue(seen.distinct().size > 3 && seen.all { answer.text.startsWith(it) }, "streamed in pieces: $seen")
        // After completion the partial text is cleared and no error remains.
        assertNull(ai.streaming)
        assertNull(ai.error)
    }

    @Test
    fun `explain streams an explanation of the text it is given`() {
        val terminal = assistant().terminalController(AiPolicy.Full)
        val seen = CopyOnWriteArrayList<String>()
        onDelta = { terminal.explanation?.let(seen::add) }
        terminal.explain("$ cat /etc/shadow\ncat: /etc/shadow: Permission denied")
        // Right after explain the explanation is already the empty string, not null, so the UI can
        // tell that a request is under way.
        assertEquals("", terminal.explanation, "reading until text comes")
        until("explained") { !terminal.busy }
        val text = terminal.explanation.orEmpty()
        assertTrue("`cat /etc/shadow`" in text && "Permission denied" in text, text)
        assertTrue(seen.distinct().size > 3 && seen.all { text.startsWith(it) }, "streamed in pieces: $seen")
        assertNull(terminal.notice)
    }

    @Test
    fun `the host policy blocks before any request, and what comes back that is no command is a notice`() {
        val ai = assistant()
        // busy is false immediately after the call, so a blocked request is refused synchronously,
        // before any coroutine starts.
        fun blocked(policy: AiPolicy, explain: Boolean): AiNotice? = ai.terminalController(policy).run {
            if (explain) explain("some output") else ask("list the files")
            assertFalse(busy)
            notice
        }
        assertEquals(AiNotice.Blocked(AiRoute.Reason.POLICY_OFF), blocked(AiPolicy.Off, explain = false))
        assertEquals(AiNotice.Blocked(AiRoute.Reason.REMOTE_NOT_ALLOWED), blocked(AiPolicy.LocalOnly, explain = false))
        assertEquals(AiNotice.Blocked(AiRoute.Reason.OUTPUT_NOT_SHARED), blocked(AiPolicy.Strict, explain = true))
        // No provider was built by any blocked call, so the policy check comes before the network.
        assertEquals(0, requests.get())
        // Enabled settings with no endpoint, key or model are reported as not configured rather
        // than attempted.
        assertEquals(
            AiNotice.Blocked(AiRoute.Reason.NOT_CONFIGURED),
            assistant(AiSettings(enabled = true)).terminalController(AiPolicy.Full).run { ask("list the files"); notice },
        )

        // Strict still lets a typed question through; only explain, which shares terminal output,
        // was blocked above.
        val terminal = ai.terminalController(AiPolicy.Strict)
        terminal.ask("delete it")
        until("asked back") { !terminal.busy }
        // A reply that asks back is shown as a question, not proposed as a command.
        assertEquals(AiNotice.Ask("Which file or folder should be removed?"), terminal.notice)
        terminal.ask("tell me a joke")
        until("refused") { !terminal.busy }
        assertEquals(AiNotice.Rejected, terminal.notice)
        // A rejected reply leaves no command pending to run.
        assertNull(terminal.pending)
    }

    @Test
    fun `a bad key, an unknown model and an unreachable endpoint fail as such`() {
        val badKey = assistant(AiSettings(enabled = true, baseUrl = endpoint.baseUrl, apiKey = "sk-wrong", model = "standin-chat"))
        badKey.ask("hello")
        until("failed") { !badKey.busy }
        assertEquals(AiFailure.UNAUTHORIZED, badKey.error)
        // A failed request keeps the user's turn and adds no assistant turn.
        assertEquals(listOf(AiRole.USER), badKey.turns.map { it.role })
        val form = ByokModelState(badKey)
        form.refresh()
        until("refresh failed") { !form.refreshing }
        assertEquals(AiFailure.UNAUTHORIZED, form.refreshFailure)
        // A failed refresh shows the failure and no success hint.
        assertNull(form.hint)

        val terminal = assistant(AiSettings(enabled = true, baseUrl = endpoint.baseUrl, apiKey = KEY, model = "gpt-none"))
            .terminalController(AiPolicy.Full)
        terminal.ask("show disk space")
        until("failed") { !terminal.busy }
        // An unknown model comes back as an invalid request, not as an auth or network error.
        assertEquals(AiNotice.Error(AiFailure.INVALID_REQUEST), terminal.notice)

        val port = endpoint.baseUrl.substringAfterLast(':').substringBefore('/')
        endpoint.stop()
        // The same port after stop has nothing listening, so the connection is refused and
        // classified as NETWORK.
        val gone = assistant(AiSettings(enabled = true, baseUrl = "http://127.0.0.1:$port/v1", apiKey = KEY, model = "standin-chat"))
        gone.ask("hello")
        until("failed") { !gone.busy }
        assertEquals(AiFailure.NETWORK, gone.error)
    }

    @Test
    fun `the on-device model answers once installed, also on a host that allows only it`() {
        val engine = StandInLocalAi(dir.resolve("models"))
        val ai = AiAssistantController(
            AiSettings(enabled = true, provider = AiProviderKind.DEVICE, localModel = "standin-device-mini"), {}, factory, scope,
            localModelInstalled = engine::installed, localModels = engine.modelsController(scope),
        )
        // A device provider is not ready while its model is missing.
        assertFalse(ai.ready)
        // localModels was passed in above, so the !! cannot fail here.
        ai.localModels!!.install("standin-device-mini")
        until("installed") { ai.ready }
        // LocalOnly permits the on-device model where it blocked the remote one earlier.
        val terminal = ai.terminalController(AiPolicy.LocalOnly)
        terminal.ask("how much memory is free")
        until("proposed") { !terminal.busy }
        assertEquals("free -h", terminal.pending)
    }

    @Test
    fun `plain http is insecure only to another machine`() {
        // A private-network address still counts as another machine, so plain http to it is
        // insecure.
        assertTrue(isInsecureAiEndpoint("http://192.168.1.20:11434/v1"))
        assertTrue(isInsecureAiEndpoint("http://ai.example.com/v1"))
        assertFalse(isInsecureAiEndpoint(endpoint.baseUrl))
        // Loopback by name or as IPv6 ::1 stays on this machine, so plain http is accepted.
        assertFalse(isInsecureAiEndpoint("http://localhost:8080/v1"))
        assertFalse(isInsecureAiEndpoint("http://[::1]:8080/v1"))
        assertFalse(isInsecureAiEndpoint("https://ai.example.com/v1"))
    }

    @Test
    fun `a proposal with characters that can't be typed is refused, and a fenced reply is read`() {
        // The ESC control sequence in the command cannot be typed safely, so the whole proposal is
        // refused.
        assertEquals(AiProposal.Rejected, AiReplyParser.parse("COMMAND: ls\u001b[2J\nINFO: lists"))
        // From a fenced block, the comment line is dropped and the remaining lines are joined with
        // &&; there is no INFO, so the info is null.
        assertEquals(AiProposal.Command("cd /tmp && ls", null), AiReplyParser.parse("Try:\n```sh\ncd /tmp\n# look\nls\n```"))
        assertEquals(AiProposal.Command("ls -la", "lists files"), AiReplyParser.parse("COMMAND: `ls -la`\nINFO: lists files"))
    }
}
