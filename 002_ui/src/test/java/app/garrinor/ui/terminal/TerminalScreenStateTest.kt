/*
 * Drives the terminal screen state against a loopback session and checks the whole path. Bytes
 * printed by the test are parsed into the screen, and typed input, resizes, mouse reports, history
 * recall and suggestions are written back to the session. The tests also cover selection across
 * soft wraps, find, recording to an asciicast, OSC 52 clipboard gating and step marks with exit
 * status. The state runs on a background scope, so each test polls with until for the effect it
 * expects.
 */
package app.garrinor.ui.terminal

import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.MouseButton
import app.garrinor.shared.terminal.MouseEventType
import app.garrinor.shared.terminal.TermColor
import app.garrinor.shared.terminal.TerminalHistoryRecord
import app.garrinor.shared.terminal.TerminalHistoryStore
import app.garrinor.shared.terminal.TerminalPos
import app.garrinor.shared.terminal.TerminalSession
import app.garrinor.shared.terminal.TerminalState
import app.garrinor.shared.terminal.TerminalStepMark
import app.garrinor.shared.terminal.parseAsciicast
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A session whose far end is this test: it prints what [print] gets and keeps what was written. */
internal class LoopSession : TerminalSession {
    /**
     * The channel is unlimited, so print never suspends and trySend succeeds while the channel is
     * open.
     */
    private val printed = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Each write is decoded and stored separately. input joins them into one stream, so a test can
     * compare every byte sent in order.
     */
    val written = CopyOnWriteArrayList<String>()
    val sizes = CopyOnWriteArrayList<PtySize>()
    /**
     * A flow from consumeAsFlow can be collected only once, so the screen state must be its only
     * reader.
     */
    override val output = printed.consumeAsFlow()
    /**
     * The state starts open. close turns it to closed, and a test may also set it directly.
     */
    override val state = MutableStateFlow<TerminalState>(TerminalState.Open)
    fun print(text: String) = printed.trySend(text.encodeToByteArray())
    val input get() = written.joinToString("")
    override suspend fun write(bytes: ByteArray) { written += bytes.decodeToString() }
    override suspend fun resize(size: PtySize) { sizes += size }
    override suspend fun close() { state.value = TerminalState.Closed() }
}

/**
 * A history store with fixed records. save is ignored and deleted commands are only recorded.
 */
private class ListHistory(private val list: List<TerminalHistoryRecord>) : TerminalHistoryStore {
    val deleted = CopyOnWriteArrayList<String>()
    override fun records() = list
    override suspend fun save(key: String, commands: List<String>, label: String) = Unit
    override fun deleteCommand(command: String) { deleted += command }
}

class TerminalScreenStateTest {
    @TempDir
    lateinit var dir: Path
    /**
     * A SupervisorJob keeps one failing child from cancelling the others. The scope is cancelled
     * after every test so background collectors stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * Polls every 10 ms for up to five seconds. withTimeout throws if the check never passes.
     */
    private fun until(what: String, check: () -> Boolean) = runBlocking {
        withTimeout(5_000) { while (!check()) kotlinx.coroutines.delay(10) }
        assertTrue(check(), what)
    }

    /**
     * Rows are padded to the grid width, so trailing blanks are dropped before comparing text.
     */
    private fun TerminalScreenState.rowText(row: Int) = screen[row].joinToString("") { it.text }.trimEnd()

    @Test
    fun `output renders with colours, typed keys and resizes reach the session`() {
        val session = LoopSession()
        val state = TerminalScreenState(session, scope)
        // SGR 31 sets ANSI red, index 1, and SGR 0 resets it. "red" therefore takes columns 0–2,
        // and "plain" from column 4 is in the default colour.
        session.print("\u001b[31mred\u001b[0m plain\r\n$ ")
        until("output shown") { state.screen.isNotEmpty() && state.rowText(0) == "red plain" }
        assertEquals(TermColor.Indexed(1), state.screen[0][0].style.fg)
        assertEquals(TermColor.Default, state.screen[0][4].style.fg)
        state.typeInput("ls\r")
        until("input written") { session.input == "ls\r" }
        state.resize(PtySize(100, 30, 800, 600))
        // The resize must reach both the session and the state's own column count.
        until("PTY resized") { session.sizes.lastOrNull() == PtySize(100, 30, 800, 600) && state.cols == 100 }
    }

    @Test
    fun `scrollback keeps old lines and a selection copies across rows and soft wraps`() {
        val session = LoopSession()
        val state = TerminalScreenState(session, scope)
        // A 10×4 grid with no pixel size.
        state.resize(PtySize(10, 4))
        // Twenty short lines push most of the output into scrollback. The final 13-character line
        // soft-wraps into "0123456789" and "abc".
        session.print((1..20).joinToString("\r\n") { "line $it" } + "\r\n0123456789abc")
        until("scrolled") { state.screen.size > 20 && state.rowText(state.screen.size - 2) == "0123456789" }
        assertEquals("line 1", state.rowText(0))
        val wrapRow = state.screen.size - 2
        state.beginSelection(TerminalPos(wrapRow - 1, 5))
        state.extendSelection(TerminalPos(wrapRow + 1, 3))
        assertEquals("20\n0123456789abc", state.selectedText())
        // Selecting a line from its continuation row takes the whole logical line across the wrap.
        state.selectLineAt(TerminalPos(wrapRow + 1, 1))
        assertEquals("0123456789abc", state.capturePrimarySelection())
        state.selectWordAt(TerminalPos(0, 1))
        assertEquals("line", state.selectedText())
        state.clearSelection()
        assertNull(state.selectedText())
    }

    @Test
    fun `a mouse-mode program gets clicks and the wheel, a plain shell does not`() {
        val session = LoopSession()
        val state = TerminalScreenState(session, scope)
        // With tracking off, a report is refused and returns false, so the click stays with the
        // local UI.
        assertFalse(state.reportMouse(MouseButton.Left, MouseEventType.Press, TerminalPos(0, 0), false, false, false, 0, 0))
        // Mode 1000 turns on press and release reports, and 1006 asks for the SGR encoding.
        session.print("\u001b[?1000h\u001b[?1006h")
        until("tracking on") { state.mouseTracking != app.garrinor.shared.terminal.MouseTracking.Off }
        // Position (2, 4) is reported 1-based as column 5, row 3. The third flag adds 16 to the
        // button code, the xterm Ctrl bit, giving 16.
        assertTrue(state.reportMouse(MouseButton.Left, MouseEventType.Press, TerminalPos(2, 4), false, false, true, 40, 30))
        assertTrue(state.reportMouse(MouseButton.Left, MouseEventType.Release, TerminalPos(2, 4), false, false, false, 40, 30))
        assertTrue(state.reportMouse(MouseButton.WheelUp, MouseEventType.Press, TerminalPos(0, 0), false, false, false, 0, 0))
        // The release uses lowercase m with the plain button code. Wheel up is code 64.
        until("reports written") { session.input == "\u001b[<16;5;3M\u001b[<0;5;3m\u001b[<64;1;1M" }
    }

    @Test
    fun `find steps through matches, Ctrl+R puts an earlier command on the prompt`() {
        val session = LoopSession()
        val history = ListHistory(listOf(TerminalHistoryRecord("h", "host", listOf("git status", "ls -la", "git log"), 1)))
        val state = TerminalScreenState(session, scope, history, "h")
        session.print("a needle\r\nno\r\nneedle again\r\n$ ")
        until("output shown") { state.screen.size > 2 && state.rowText(2) == "needle again" }
        // The anchor sets where the search starts. The nearest match above row 3 is row 2, and
        // next then moves up to row 0.
        state.search.anchorRow = 3
        state.search.open()
        // Matching ignores case, so both "needle" lines count.
        state.search.update("NEEDLE")
        assertEquals(2, state.search.count)
        assertEquals(2, state.search.currentMatch?.row)
        state.search.next()
        assertEquals(0, state.search.currentMatch?.row)
        // "a needle" has the match starting at column 2.
        assertEquals(2, state.search.currentMatch?.startCol)
        state.search.update("need(le")
        state.search.toggleRegex()
        // "need(le" matches nothing as literal text, and as a regex its unbalanced bracket gives
        // no match either.
        assertNull(state.search.currentMatch)

        // History loads in the background, so open is retried inside the poll until all three
        // commands are listed.
        until("history loaded") { state.reverseSearch.open(); state.reverseSearch.results.size == 3 }
        state.reverseSearch.append("git")
        // Filtering keeps the commands that contain "git", the last recorded one first.
        assertEquals(listOf("git log", "git status"), state.reverseSearch.results)
        state.reverseSearch.next()
        // Accepting closes the search, so its query becomes null.
        state.reverseSearch.accept()
        assertNull(state.reverseSearch.query)
        // Ctrl+E and Ctrl+U move to the end of the line and clear it before the chosen command is
        // typed, so nothing already on the prompt is mixed in.
        until("command put on the prompt") { session.input == "\u0005\u0015git status" }
    }

    @Test
    fun `commands run at a prompt are kept and suggested, password answers are not`() {
        val session = LoopSession()
        val state = TerminalScreenState(session, scope)
        session.print("$ ")
        // "$ " leaves the cursor at column 2, marking a prompt.
        until("prompt") { state.screen.isNotEmpty() && state.cursorCol == 2 }
        state.typeInput("echo hi")
        session.print("echo hi")
        // The session echoes what was typed. The cursor at 2 + 7 = 9 shows the line holds the
        // command.
        until("echoed") { state.cursorCol == 9 }
        state.typeInput("\r")
        session.print("\r\nhi\r\nPassword: ")
        until("asked") { state.rowText(2) == "Password:" }
        // The guarded send still writes the answer to the session but keeps it out of the recorded
        // commands, as the assertion on executedCommands shows.
        state.sendUserInputGuarded("s3cret\r")
        session.print("\r\n$ ")
        until("prompt again") { state.cursorRow == 3 }
        assertEquals(listOf("echo hi"), state.executedCommands)
        state.typeInput("e")
        session.print("e")
        // Typing "e" at a fresh prompt suggests the remainder of the only kept command.
        until("suggested") { state.suggestionTail == "cho hi" }
        state.acceptSuggestion()
        // The stream holds the command, the password answer and then "e" followed by the accepted
        // tail.
        until("tail typed") { session.input.endsWith("echo hi\rs3cret\recho hi") }
    }

    @Test
    fun `a recording is saved as an asciicast that plays back`() {
        val session = LoopSession()
        val state = TerminalScreenState(session, scope)
        // The data directory comes from a system property, which points it at the temporary
        // folder. It is cleared in finally so other tests do not inherit it.
        System.setProperty("garrinor.dataDir", dir.toString())
        val file = try {
            runBlocking {
                assertEquals(RecordingOutcome.Started, state.startRecording("demo"))
                session.print("héllo \u001b[1mworld\u001b[0m")
                until("shown") { state.screen.isNotEmpty() && state.rowText(0) == "héllo world" }
                // Stopping returns the path of the written file, or null.
                state.stopRecording()
            }
        } finally {
            System.clearProperty("garrinor.dataDir")
        }
        assertNotNull(file)
        assertTrue(file.startsWith(dir.resolve("recordings")))
        // parseAsciicast returns null for unreadable input. assertNotNull also returns the
        // non-null cast.
        val cast = assertNotNull(parseAsciicast(Files.readString(file)))
        // Playback feeds the cast into its own terminal, separate from the live state.
        val playback = CastPlayback(cast)
        playback.start()
        until("played back") { playback.terminal.screen.isNotEmpty() && playback.terminal.rowText(0) == "héllo world" }
        playback.stop()
        session.state.value = TerminalState.Closed()
        // Once the session is closed, a recording cannot start.
        assertEquals(RecordingOutcome.NotLive, runBlocking { state.startRecording(null) })
    }

    @Test
    fun `an OSC 52 write reaches the clipboard only when allowed`() {
        val session = LoopSession()
        val state = TerminalScreenState(session, scope)
        val copies = CopyOnWriteArrayList<String>()
        // The collector starts before anything is printed, so no copy can be missed.
        scope.launch { state.clipboardCopies.collect { copies += it } }
        // Builds an OSC 52 write to the clipboard selection, with the text base64-encoded and
        // ended by BEL.
        val write = { text: String ->
            "\u001b]52;c;" + java.util.Base64.getEncoder().encodeToString(text.encodeToByteArray()) + "\u0007"
        }
        // The "x" printed after the refused write shows the sequence was parsed. The final
        // exact-list check then proves it was not forwarded.
        session.print(write("refused") + "x")
        until("fed") { state.screen.isNotEmpty() && state.rowText(0) == "x" }
        state.applyClipboardWriteEnabled(true)
        session.print(write("allowed"))
        until("copied") { copies == listOf("allowed") }
    }

    @Test
    fun `a step mark carries its exit status and its echo stays off the screen even split across reads`() {
        val session = LoopSession()
        val state = TerminalScreenState(session, scope)
        // A suffix that makes the shell print a step marker with the exit status. expectStep
        // registers it under "rb12" so its echo can be kept off the screen.
        val echo = "; printf '%s' rb 12 \$?"
        state.expectStep("rb12", listOf(echo))
        state.sendUserInputGuarded("ls$echo\r")
        // The echo is split after six characters, so hiding it must work across two reads.
        session.print("$ ls" + echo.take(6))
        session.print(echo.drop(6) + "\r\nfile\r\n")
        until("echo hidden") { state.screen.size > 1 && state.rowText(1) == "file" }
        assertEquals("$ ls", state.rowText(0))
        // The mark is pending until the shell reports its result.
        assertEquals(TerminalStepMark.Pending, state.takeMark("rb12"))
        // OSC 133;D carries the step id and exit status 2.
        session.print("\u001b]133;D;rb12;2\u0007$ ")
        var mark: TerminalStepMark = TerminalStepMark.Pending
        until("returned") {
            // takeMark is called only until a non-pending mark comes back, because taking consumes
            // the mark.
            if (mark == TerminalStepMark.Pending) mark = state.takeMark("rb12")
            mark != TerminalStepMark.Pending
        }
        assertEquals(TerminalStepMark.Returned(2), mark)
        // Taking again after consumption gives Unknown.
        assertEquals(TerminalStepMark.Unknown, state.takeMark("rb12"))
        // The command is recorded without the registered echo suffix.
        assertEquals(listOf("ls"), state.executedCommands)
    }
}
