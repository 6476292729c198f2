/*
 * Tests live session sharing between two accounts signed in to a local sync server. The watched
 * helper sets up a shared team, shares a terminal running a local sh, and has the second account
 * find the share and open it as a watched tab. The tests then check output flowing to the watcher,
 * typing only after the sharer grants control, the share ending, a refused asker being held off
 * until the re-ask window passes on the test clock, and watch-only shares refusing control. All
 * waiting goes through until, which polls rather than sleeping.
 */
package app.garrinor.ui.share

import app.garrinor.shared.share.ShareFrame
import app.garrinor.shared.share.SharedSessionViewer
import app.garrinor.shared.ssh.TestTransport
import app.garrinor.shared.team.TeamRole
import app.garrinor.stubs.sync.SyncStandInServer
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.ConnectionUiState
import app.garrinor.ui.runbook.ShellSession
import app.garrinor.ui.session.Session
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.teams.signedInAccount
import app.garrinor.ui.terminal.TerminalScreenState
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

// A control answer that never comes would hang a test; it fails instead.
@Timeout(60)
class SessionShareTest {
    @TempDir
    lateinit var dir: Path

    /**
     * JUnit creates a new instance for each test, so each test gets its own server and scope,
     * closed in stop.
     */
    private val server = SyncStandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The share controller reads time from this field, which lets a test jump past the re-ask
     * window.
     */
    private var clock = 1_000_000L

    @AfterTest
    fun stop() {
        scope.cancel()
        server.close()
    }

    /**
     * Polls every 50 ms and gives up after 10 s with a timeout exception.
     */
    private suspend fun until(check: () -> Boolean) = withTimeout(10_000) { while (!check()) delay(50) }

    private class Watched(val host: SessionShareController, val hostTerminal: TerminalScreenState, val watcher: SharedSessionsController, val tab: Session) {
        /**
         * getValue throws if the tab is no longer being watched.
         */
        val viewer: SharedSessionViewer get() = watcher.watching.getValue(tab.id)
        /**
         * The cast holds only while the watched tab is connected.
         */
        val screen get() = (tab.controller.uiState as ConnectionUiState.Connected).terminal
        /**
         * The cast holds only while the share is live.
         */
        val live get() = host.state as ShareUiState.Live
    }

    /** Alice shares a local shell with team Ops; bob, a member, finds the share listed and watches it. */
    private suspend fun watched(viewersWatchOnly: Boolean): Watched {
        val (aliceSync, alice) = signedInAccount(server, dir, "alice", scope)
        val (bobSync, bob) = signedInAccount(server, dir, "bob", scope)
        alice.createTeam("Ops")
        val team = alice.teams.value.single()
        alice.invite(team.id, alice.previewPeerKey("bob")!!, TeamRole.MEMBER)
        // The invitee refreshes before accepting, so the invite is known when accept runs.
        bob.refresh()
        bob.accept(team.id)

        val host = SessionShareController(aliceSync, alice, scope) { clock }
        val terminal = TerminalScreenState(ShellSession(), scope)
        // The share is fed from the terminal's pty output. Resize frames carry the terminal's
        // current columns and rows.
        val source = ShareSource(terminal.ptyOutput, terminalSharePump(terminal), { ShareFrame.Resize(terminal.cols, terminal.rows) }, terminal.state)
        val transport = TestTransport(dir).transport
        var n = 0
        // The watcher opens each watched share as a tab in its own SessionsController.
        val watcher = SharedSessionsController(bobSync, bob, SessionsController({ "id-${n++}" }, { ConnectionController(transport, scope) }), scope)
        host.share(team.id, team.name, "tab-1", "web-1", source, viewersWatchOnly)
        // The share signal makes bob read the team's shares; the name opens under the team key.
        until { watcher.shares.isNotEmpty() }
        val share = watcher.shares.single()
        assertEquals(listOf("web-1", "alice"), listOf(share.label, share.hostAccountId))
        val tab = watcher.watch(share)!!
        // Setup returns only once the sharer lists the watcher among its viewers.
        return Watched(host, terminal, watcher, tab).also { w -> until { w.live.viewerAccounts == listOf("bob") } }
    }

    @Test
    fun aWatcherSeesOutputLiveTypesOnceGrantedAndSeesTheShareEnd() = runBlocking<Unit> {
        val w = watched(viewersWatchOnly = false)
        assertTrue(w.tab.controller.isWatched)
        // The typed line holds the literal $((6*7)), while sh prints live-42, so finding live-42
        // proves the shell ran the line and not just its echo.
        w.hostTerminal.typeInput("echo live-$((6*7))\r")
        until { "live-42" in w.screen.output }

        // Typing before a grant doesn't reach the shell.
        w.screen.typeInput("echo early-$((6*7))\r")
        // requestControl suspends until the sharer answers, so it runs in async while the test
        // answers.
        val asked = async { w.viewer.requestControl() }
        until { w.live.controlRequestPending }
        assertEquals("bob", w.live.controlRequestBy)
        w.host.answerControlRequest(true)
        assertTrue(asked.await())
        w.screen.typeInput("echo typed-$((6*7))\r")
        until { "typed-42" in w.hostTerminal.output }
        assertEquals("bob", w.live.typingBy)
        // The line typed before the grant never reached the shell.
        assertFalse("early-42" in w.hostTerminal.output)
        until { "typed-42" in w.screen.output }

        w.host.stop()
        // Stopping the share disconnects the watcher's tab, clears its watching map and, after a
        // while, its share list.
        until { w.tab.controller.uiState is ConnectionUiState.Disconnected }
        assertEquals(ShareUiState.Off, w.host.state)
        assertEquals(emptyMap(), w.watcher.watching)
        until { w.watcher.shares.isEmpty() }
    }

    @Test
    fun aRefusedAskerIsNotPromptedAgainUntilTheWindowPasses() = runBlocking<Unit> {
        val w = watched(viewersWatchOnly = false)
        val asked = async { w.viewer.requestControl() }
        until { w.live.controlRequestPending }
        w.host.answerControlRequest(false)
        assertFalse(asked.await())
        // Right after the refusal, a new request is turned down without prompting the sharer.
        assertFalse(w.viewer.requestControl())
        assertFalse(w.live.controlRequestPending)
        // Once the clock moves a full window ahead, the same viewer can prompt the sharer again.
        clock += CONTROL_REASK_WINDOW.inWholeMilliseconds
        val again = async { w.viewer.requestControl() }
        until { w.live.controlRequestPending }
        w.host.answerControlRequest(true)
        assertTrue(again.await())
    }

    @Test
    fun watchOnlyRefusesControl() = runBlocking<Unit> {
        val w = watched(viewersWatchOnly = true)
        assertTrue(w.live.inputLocked)
        assertFalse(w.viewer.requestControl())
        w.host.setInputAllowed(true)
        // On a watch-only share, allowing input still leaves inputAllowed false, and no control is
        // granted.
        assertFalse(w.live.inputAllowed)
        assertFalse(w.viewer.controlGranted.value)
    }
}
