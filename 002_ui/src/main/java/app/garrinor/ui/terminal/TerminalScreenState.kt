package app.garrinor.ui.terminal

import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Color
import app.garrinor.shared.guard.ProductionGuardPolicy
import app.garrinor.shared.io.PrivateConfig
import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.AsciicastRecorder
import app.garrinor.shared.terminal.CursorShape
import app.garrinor.shared.terminal.MouseButton
import app.garrinor.shared.terminal.MouseEventType
import app.garrinor.shared.terminal.MouseTracking
import app.garrinor.shared.terminal.TermCell
import app.garrinor.shared.terminal.TerminalEmulator
import app.garrinor.shared.terminal.TerminalHistoryStore
import app.garrinor.shared.terminal.TerminalMatch
import app.garrinor.shared.terminal.TerminalPos
import app.garrinor.shared.terminal.TerminalSelection
import app.garrinor.shared.terminal.TerminalSession
import app.garrinor.shared.terminal.TerminalState
import app.garrinor.shared.terminal.TerminalStepMark
import app.garrinor.shared.terminal.searchTerminal
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** Момент загрузки процесса. */
private val STARTED_AT = TimeSource.Monotonic.markNow()

/** Потолок склеиваемых строк продолжения для [screenLineToCursor]. */
private const val MAX_JOINED_WRAP_ROWS = 64

/**
 * Глубина бэклога входных чанков сессии; сверх неё эмиттер приостанавливается (см. [feedPermits]).
 */
const val FEED_BACKLOG_CHUNKS = 64

/** Нижняя граница интервала [publishSnapshot] (~60 Гц). */
const val PUBLISH_MIN_INTERVAL_MS = 16L

/** Маркеры запроса на ввод секрета (пароль/passphrase/код). */
private val PASSWORD_PROMPT_HINTS = listOf(
    "password",
    "passphrase",
    "passcode",
    "verification code",
    // 2FA/MFA-коды.
    "pin",
    "otp",
    "one-time",
    "token",
    "2fa",
    "mfa",
    "authenticator",
    "challenge",
)

/** Политика записи снимка экрана: сетки считаются равными только по ссылке. */
private val SCREEN_SNAPSHOT_POLICY =
    object : SnapshotMutationPolicy<List<List<TermCell>>> {
        // Equal-looking grids still count as a change when they are different list objects. A new
        // list always triggers an update, and reusing the same list never does.
        override fun equivalent(a: List<List<TermCell>>, b: List<List<TermCell>>): Boolean = a === b
    }

/**
 * Последние [count] блоков «команда + вывод» в [text]. Блок начинается строкой, которая начинается
 * с приглашения из последней строки. Блоки возвращаются в порядке вывода.
 */
fun lastCommandBlocks(text: String, count: Int): List<String> {
    if (count <= 0) return emptyList()
    val lines = text.split("\n")
    // A prompt line plus at least one earlier line is required.
    if (lines.size < 2) return emptyList()
    val prompt = lines.last()
    // Короткое приглашение слишком общее и ложно совпало бы с вводом пользователя.
    if (prompt.length < 3) return emptyList()
    val rowEnd = lines.size - 1 // Исключающая верхняя граница, последняя строка пропущена.
    val starts = ArrayList<Int>()
    // Начало команды — строка с приглашением и текстом после него; голое приглашение пропускаем.
    for (i in rowEnd - 1 downTo 0) {
        val prevLen = lines[i].length
        if (prevLen > prompt.length && lines[i].startsWith(prompt)) {
            starts.add(i)
            // The scan runs newest first, so stopping here keeps the latest blocks.
            if (starts.size == count) break
        }
    }
    val blocks = ArrayList<String>()
    var end = rowEnd
    for (start in starts) { // От новых к старым.
        // With lines ["ab> ls","x","ab> pwd","y","ab> "] and count 2, starts is [2,0], giving "ab>
        // pwd\ny" and then "ab> ls\nx".
        val block = lines.subList(start, end).joinToString("\n").trim()
        // Blocks that are blank after trimming are dropped, so fewer than count may come back.
        if (block.isNotEmpty()) blocks.add(block)
        end = start // Следующий, более старый блок заканчивается перед началом этого.
    }
    blocks.reverse() // В порядок вывода.
    return blocks
}

/** Одна последняя распознанная команда — см. [lastCommandBlocks]. */
fun lastCommandBlock(text: String): String? = lastCommandBlocks(text, 1).firstOrNull()

/** How much one auto-fit step shrinks the font. */
private const val AUTO_FIT_STEP = 0.05f

/** Characters that end a word for double-click selection. */
private const val WORD_DELIMITERS = " \t\"'`()[]{}<>|;,"

/** How many characters of output are kept to find a step token split across two chunks. */
private const val STEP_SCAN_TAIL = 256

/** Where [part] first occurs in these bytes from [from] on, or -1. */
private fun ByteArray.indexOf(part: ByteArray, from: Int): Int {
    for (i in from..size - part.size) {
        if ((part.indices).all { this[i + it] == part[it] }) return i
    }
    return -1
}

/** How many bytes at the end of this array begin [part] without holding all of it. */
private fun ByteArray.tailStarting(part: ByteArray): Int {
    for (n in minOf(size, part.size - 1) downTo 1) {
        if ((0 until n).all { this[size - n + it] == part[it] }) return n
    }
    return 0
}

/**
 * The live model behind one terminal view. The session's bytes go through the emulator on one
 * owner coroutine ([EmulatorOwnerLoop]), which publishes a snapshot for Compose at most once a
 * frame; keys, mouse, selection, searches and history turn into input for the session.
 */
@Stable
class TerminalScreenState(
    private val session: TerminalSession,
    private val scope: CoroutineScope,
    private val history: TerminalHistoryStore? = null,
    private val historyKey: String? = null,
    /** The production guard rules of the host this terminal runs on. */
    val guardPolicy: ProductionGuardPolicy = ProductionGuardPolicy(false),
) {
    internal val commands = Channel<TerminalCommand>(Channel.UNLIMITED)
    internal val feedPermits = Semaphore(FEED_BACKLOG_CHUNKS)

    // Owned by the owner coroutine: only applyCommand and publishSnapshot touch its screen.
    private val emulator = TerminalEmulator()
    private val writes = Channel<ByteArray>(Channel.UNLIMITED)
    private val copies = MutableSharedFlow<String>(extraBufferCapacity = 16)
    private val echoed = MutableSharedFlow<ByteArray>(extraBufferCapacity = FEED_BACKLOG_CHUNKS)
    private var recorder: AsciicastRecorder? = null
    private var contentDirty = true
    // Step tokens and their hidden echoes, by token: registered by the caller, seen by the owner loop.
    private val stepMarks = ConcurrentHashMap<String, TerminalStepMark>()
    private val stepEchoes = ConcurrentHashMap<String, List<String>>()
    private var stepScanTail = ""
    // Output held back because it may be the start of a hidden echo; owned by the owner loop.
    private var echoHeld = ByteArray(0)

    /** Scrollback and grid as last published; rows count from the first scrollback line. */
    var screen: List<List<TermCell>> by mutableStateOf(emptyList(), SCREEN_SNAPSHOT_POLICY)
        private set
    private var wrapped: List<Boolean> = emptyList()
    private var scrollbackRows = 0
    var cols by mutableIntStateOf(emulator.cols)
        private set
    var rows by mutableIntStateOf(emulator.rows)
        private set
    var cursorRow by mutableIntStateOf(0)
        private set
    var cursorCol by mutableIntStateOf(0)
        private set
    var cursorVisible by mutableStateOf(true)
        private set
    var cursorBlink by mutableStateOf(false)
        private set
    var cursorShape by mutableStateOf(CursorShape.Block)
        private set
    /** OSC 4 colour overrides by palette index. */
    var palette: Map<Int, Color> by mutableStateOf(emptyMap())
        private set
    var altScreen by mutableStateOf(false)
        private set
    var applicationCursorKeys by mutableStateOf(false)
        private set
    var applicationKeypad by mutableStateOf(false)
        private set
    var mouseTracking by mutableStateOf(MouseTracking.Off)
        private set
    /** The title the remote program set (OSC 0/2). */
    var title: String? by mutableStateOf(null)
        private set
    /** Moves on every published snapshot. */
    var snapshotVersion by mutableIntStateOf(0)
        private set
    /** Moves when a published snapshot carries new output or a new size. */
    var screenContentVersion by mutableIntStateOf(0)
        private set
    /** Moves whenever the user sends input. */
    var inputVersion by mutableIntStateOf(0)
        private set
    var recording by mutableStateOf(false)
        private set
    /** A counter that moves whenever output arrives. */
    @Volatile
    var outputVersion = 0L
        private set

    var selection: TerminalSelection? by mutableStateOf(null)
        private set
    /** The text last published to the PRIMARY selection. */
    var primarySelection: String? = null
        private set

    val state: StateFlow<TerminalState> get() = session.state
    /** The raw bytes the session printed, as they are fed to the screen. */
    val ptyOutput: Flow<ByteArray> = echoed
    /** Texts the remote program wrote to the clipboard (OSC 52), when allowed. */
    val clipboardCopies: Flow<String> = copies
    /** The whole screen as text, scrollback included; trailing blank lines left out. */
    val output: String get() = textBetween(TerminalPos(0, 0), TerminalPos(screen.lastIndex, Int.MAX_VALUE)).trimEnd()

    fun lastOutput(): String? = lastCommandBlock(output)

    val search = Search()
    val reverseSearch = ReverseSearch()
    val autoFit = AutoFit()

    // Commands from the history store and this session, oldest first; guarded by itself.
    private val knownCommands = ArrayList<String>()
    private val executed = ArrayList<String>()
    /** The command lines run in this session, oldest first. */
    val executedCommands: List<String> get() = synchronized(knownCommands) { executed.toList() }
    // Length of the line left of the cursor when typing began on it: where the prompt ends.
    private var promptLength: Int? = null
    private var promptText = ""
    private var suggestions by mutableStateOf(emptyList<String>())
    private var suggestionIndex by mutableIntStateOf(0)
    private var typedLine = ""
    private var cellHeightPx = 0f
    private var recordingTitle: String? = null
    private var lastSize: PtySize? = null

    val hasSuggestion: Boolean get() = suggestions.isNotEmpty()
    /** What the current suggestion adds after the typed text, or null when there is none. */
    val suggestionTail: String?
        get() = suggestions.getOrNull(suggestionIndex)?.removePrefix(typedLine)?.takeIf { it.isNotEmpty() }

    // Reads the session's output into the screen.
    private val feed: Job

    init {
        scope.launch(Dispatchers.Default) {
            EmulatorOwnerLoop(
                commands,
                { STARTED_AT.elapsedNow().inWholeMilliseconds },
                ApplyCommandRef(this@TerminalScreenState),
                PublishSnapshotRef(this@TerminalScreenState),
            ).run()
        }
        feed = scope.launch(Dispatchers.Default) { session.output.collect(FeedCollector(this@TerminalScreenState)) }
        scope.launch { for (bytes in writes) runCatching { session.write(bytes) } }
        if (history != null) scope.launch(Dispatchers.IO) {
            // The current host's commands go last, so they count as the newest.
            val records = runCatching { history.records() }.getOrDefault(emptyList())
                .sortedWith(compareBy({ it.key == historyKey }, { it.updatedAt }))
            synchronized(knownCommands) { knownCommands.addAll(0, records.flatMap { it.commands }) }
        }
    }

    /**
     * Ends this terminal's coroutines once its session is over: it stops reading the session, the
     * screen applies what already came, and input goes nowhere. The screen keeps what it shows.
     */
    internal suspend fun dispose() {
        // Nothing sends commands once the reader has stopped, so closing them is safe.
        feed.cancelAndJoin()
        commands.close()
        writes.close()
    }

    internal suspend fun applyCommand(command: TerminalCommand) {
        when (command) {
            is TerminalCommand.Feed -> try {
                val chunk = hideStepEchoes(command.chunk)
                emulator.feed(chunk)
                recorder?.output(System.currentTimeMillis(), chunk)
                contentDirty = true
                outputVersion++
                if (stepMarks.isNotEmpty()) scanStepMarks(chunk)
                emulator.takeReplies()?.let { writes.send(it) }
                emulator.takeClipboardWrites().forEach { copies.emit(it) }
                echoed.emit(chunk)
            } finally {
                feedPermits.release()
            }
            is TerminalCommand.StartRecording ->
                recorder = AsciicastRecorder(command.title, command.startedAtMillis, command.columns, command.rows)
            is TerminalCommand.StopRecording -> {
                command.cast.complete(recorder?.finish().orEmpty())
                recorder = null
            }
            is TerminalCommand.Resize -> {
                emulator.resize(command.size.cols, command.size.rows)
                recorder?.resize(System.currentTimeMillis(), command.size.cols, command.size.rows)
                contentDirty = true
                runCatching { session.resize(command.size) }
            }
            is TerminalCommand.SetCursorDefault -> emulator.setDefaultCursor(command.shape, command.blink)
            is TerminalCommand.SetMaxScrollback -> {
                emulator.maxScrollback = command.lines
                contentDirty = true
            }
            is TerminalCommand.SetClipboardWriteEnabled -> emulator.clipboardWriteEnabled = command.enabled
        }
    }

    internal fun publishSnapshot() {
        val snap = emulator.snapshot()
        val overrides = emulator.palette.mapValues { Color(0xFF000000.toInt() or it.value) }
        Snapshot.withMutableSnapshot {
            screen = snap.lines
            wrapped = snap.wrapped
            scrollbackRows = snap.scrollback
            cols = emulator.cols
            rows = emulator.rows
            cursorRow = snap.cursorRow
            cursorCol = snap.cursorCol
            cursorVisible = emulator.cursorVisible
            cursorBlink = emulator.cursorBlink
            cursorShape = emulator.cursorShape
            if (overrides != palette) palette = overrides
            altScreen = emulator.altScreen
            applicationCursorKeys = emulator.applicationCursorKeys
            applicationKeypad = emulator.applicationKeypad
            mouseTracking = emulator.mouseTracking
            title = emulator.title
            snapshotVersion++
            if (contentDirty) screenContentVersion++
            updateSuggestions()
        }
        contentDirty = false
    }

    // A step has returned once the output shows its token, `;`, its exit status and the BEL or ESC
    // that ends the OSC sequence it is printed in. Its echoes are no longer looked for after that.
    private fun scanStepMarks(chunk: ByteArray) {
        val text = stepScanTail + chunk.decodeToString()
        for ((token, mark) in stepMarks) {
            if (mark != TerminalStepMark.Pending) continue
            val code = Regex(Regex.escape(token) + ";(-?\\d+)[\u0007\u001b]").find(text)?.groupValues?.get(1) ?: continue
            stepMarks[token] = TerminalStepMark.Returned(code.toIntOrNull() ?: -1)
            stepEchoes.remove(token)
        }
        stepScanTail = text.takeLast(STEP_SCAN_TAIL)
    }

    // Cuts the step echoes out of [chunk]. A tail that could begin one waits for the next chunk, so
    // an echo split across two reads is still found.
    private fun hideStepEchoes(chunk: ByteArray): ByteArray {
        if (stepEchoes.isEmpty() && echoHeld.isEmpty()) return chunk
        val echoes = stepEchoes.values.flatten().filter { it.isNotEmpty() }.map { it.encodeToByteArray() }
        var bytes = echoHeld + chunk
        for (echo in echoes) {
            var at = bytes.indexOf(echo, 0)
            while (at >= 0) {
                bytes = bytes.copyOfRange(0, at) + bytes.copyOfRange(at + echo.size, bytes.size)
                at = bytes.indexOf(echo, at)
            }
        }
        val held = echoes.maxOfOrNull { bytes.tailStarting(it) } ?: 0
        echoHeld = bytes.copyOfRange(bytes.size - held, bytes.size)
        return bytes.copyOfRange(0, bytes.size - held)
    }

    /**
     * Registers [token] to watch for: the step's mark is the token, `;`, its exit status and a BEL
     * or ESC, as an OSC sequence prints it. [hiddenEcho] are texts of the step's command line kept
     * off the screen and out of the command history until the mark returns.
     */
    fun expectStep(token: String?, hiddenEcho: List<String>) {
        if (token == null) return
        stepEchoes[token] = hiddenEcho
        stepMarks[token] = TerminalStepMark.Pending
    }

    /** Whether [token] has returned since [expectStep], and its exit status; a returned token is retired. */
    fun takeMark(token: String): TerminalStepMark {
        val mark = stepMarks[token] ?: return TerminalStepMark.Unknown
        if (mark is TerminalStepMark.Returned) stepMarks.remove(token)
        return mark
    }

    val isLive: Boolean get() = state.value is TerminalState.Open

    // --- Input ---

    /**
     * Types [text] into the session as the user's input. [guarded] input goes past the
     * production guard's checks; [mirrored] input is offered to the tab's other panes when pane
     * sync is on. A broadcast sends with both off: it confirmed and reached every pane itself.
     */
    fun typeInput(text: String, guarded: Boolean = true, mirrored: Boolean = true) =
        submit(text, HeldInputSource.Typed, emptyList(), guarded, mirrored)

    /** Input from a snippet or the assistant: [secrets] it carries are masked in the history. */
    fun sendUserInputGuarded(text: String, secrets: List<String> = emptyList()) =
        submit(text, HeldInputSource.Command, secrets, guarded = true, mirrored = false)

    /** Pastes [text], bracketed when the remote program asked for it; [mirrored] as in [typeInput]. */
    fun paste(text: String, mirrored: Boolean = true) =
        submit(text, HeldInputSource.Paste, emptyList(), guarded = true, mirrored = mirrored)

    // --- Production guard and pane sync ---

    /**
     * Whether the production guard holds risky command lines here. It starts as [guardPolicy]
     * says; the settings can turn it off.
     */
    @Volatile
    var productionGuard: Boolean = guardPolicy.production

    /** Input the production guard holds until the user runs or drops it; null when none. */
    var held: HeldInput? by mutableStateOf(null)
        private set

    /** The command line [held] input would run. */
    var heldAside: GuardAside? by mutableStateOf(null)
        private set
    private var heldSecrets: List<String> = emptyList()

    /** Where input typed here is mirrored to (pane sync); null when it is not. */
    @Volatile
    var inputMirror: ((String, MirroredInput) -> Unit)? = null

    private val guard = ProductionInputGuard(
        ScreenLineToCursorGuard(this), ScreenRowContinuesGuard(this), ScreenRowTextGuard(this),
    ) { cursorCol }

    /** Sends the held input after all. */
    fun runHeld() {
        val input = held ?: return
        val secrets = heldSecrets
        dropHeld()
        submit(input.text, input.from, secrets, guarded = false, mirrored = input.from != HeldInputSource.Command)
    }

    /** Drops the held input; what was typed before its run key stays on the line. */
    fun dropHeld() {
        held = null
        heldAside = null
        heldSecrets = emptyList()
    }

    private fun submit(text: String, from: HeldInputSource, secrets: List<String>, guarded: Boolean, mirrored: Boolean) {
        if (guarded && productionGuard && !altScreen) {
            // While a line waits for the user, the question owns the keyboard: other input is dropped.
            if (held != null) return
            val aside = guard.aside(text, promptLength)
            if (guard.holds(aside)) {
                held = HeldInput(text, from)
                heldAside = aside
                heldSecrets = secrets
                return
            }
        }
        if (mirrored) {
            inputMirror?.invoke(text, if (from == HeldInputSource.Paste) MirroredInput.Pasted else MirroredInput.Typed)
        }
        trackInput(text, secrets)
        write(if (from == HeldInputSource.Paste) emulator.encodePaste(text) else text.encodeToByteArray())
    }

    /** Sends a raw sequence, not counted as typing (the alt-screen wheel's arrows). */
    fun send(seq: String) = write(seq.encodeToByteArray())

    /** Input from a viewer of a shared session. */
    suspend fun sendSharedInput(bytes: ByteArray) = writes.send(bytes)

    /** Puts [command] on the prompt in place of what is typed there, without running it. */
    fun applyHistoryCommand(command: String) = typeInput("\u0005\u0015$command")

    private fun write(bytes: ByteArray) {
        writes.trySend(bytes)
    }

    // Follows the command line being typed, to find the prompt, record run commands and suggest.
    private fun trackInput(text: String, secrets: List<String>) {
        inputVersion++
        selection = null
        if (altScreen) return
        var pending = StringBuilder()
        for (ch in text) {
            if (promptLength == null) {
                val before = screenLineToCursor()
                promptLength = before.length
                promptText = before
            }
            when {
                ch in RUN_LINE_CONTROLS -> {
                    recordCommand(currentCommand() + pending, secrets)
                    pending = StringBuilder()
                    promptLength = null
                }
                ch == '\u0003' -> {
                    pending = StringBuilder()
                    promptLength = null
                }
                ch >= ' ' && ch != '\u007f' -> pending.append(ch)
            }
        }
    }

    // The logical line after the prompt, as the screen shows it now.
    private fun currentCommand(): String {
        val start = promptLength ?: return ""
        val line = screenLineToCursor() + screenRowText().drop(cursorCol).trimEnd()
        return line.drop(start)
    }

    private fun recordCommand(raw: String, secrets: List<String>) {
        var command = raw
        stepEchoes.values.flatten().filter { it.isNotEmpty() }.forEach { command = command.replace(it, "") }
        command = command.trim()
        if (command.isEmpty() || PASSWORD_PROMPT_HINTS.any { promptText.contains(it, ignoreCase = true) }) return
        secrets.filter { it.isNotEmpty() }.forEach { command = command.replace(it, "••••") }
        synchronized(knownCommands) {
            executed.remove(command)
            executed.add(command)
            knownCommands.remove(command)
            knownCommands.add(command)
        }
    }

    private fun commandsNewestFirst(): List<String> =
        synchronized(knownCommands) { knownCommands.asReversed().distinct() }

    // Called inside the publishing snapshot: the suggestions follow what the screen now shows.
    private fun updateSuggestions() {
        val start = promptLength
        val line = screenLineToCursor()
        val atEnd = screenRowText().length <= cursorCol && !screenRowContinues()
        if (start == null || altScreen || !atEnd || line.length <= start) {
            if (suggestions.isNotEmpty()) suggestions = emptyList()
            typedLine = ""
            return
        }
        val typed = line.drop(start)
        if (typed == typedLine) return
        typedLine = typed
        suggestions = commandsNewestFirst().filter { it.length > typed.length && it.startsWith(typed) }
        suggestionIndex = 0
    }

    fun acceptSuggestion() {
        val tail = suggestionTail ?: return
        typeInput(tail)
    }

    fun cycleSuggestion() {
        if (suggestions.isNotEmpty()) suggestionIndex = (suggestionIndex + 1) % suggestions.size
    }

    // --- Screen text ---

    /** The logical line the cursor is on, from its start up to the cursor (wrapped rows joined). */
    internal fun screenLineToCursor(): String {
        val lines = screen
        if (cursorRow !in lines.indices) return ""
        var first = cursorRow
        while (first > 0 && cursorRow - first < MAX_JOINED_WRAP_ROWS && wrapped.getOrElse(first - 1) { false }) first--
        return textBetween(TerminalPos(first, 0), TerminalPos(cursorRow, cursorCol), trimRows = false)
    }

    /** Whether the cursor's row wraps onto the next one. */
    internal fun screenRowContinues(): Boolean = wrapped.getOrElse(cursorRow) { false }

    /** The cursor row's text, trailing blanks left out. */
    internal fun screenRowText(): String =
        screen.getOrNull(cursorRow)?.joinToString("") { it.text }?.trimEnd().orEmpty()

    // Text from [start] until [end] (exclusive); rows that soft-wrap join without a newline.
    private fun textBetween(start: TerminalPos, end: TerminalPos, trimRows: Boolean = true): String {
        val lines = screen
        val out = StringBuilder()
        for (r in start.row..minOf(end.row, lines.lastIndex)) {
            val row = lines[r]
            val from = if (r == start.row) start.col.coerceIn(0, row.size) else 0
            val to = if (r == end.row) end.col.coerceIn(from, row.size) else row.size
            val text = buildString { for (c in from until to) append(row[c].text) }
            val joins = wrapped.getOrElse(r) { false }
            out.append(if (joins || !trimRows) text else text.trimEnd())
            if (r != end.row && !joins) out.append('\n')
        }
        return out.toString()
    }

    // --- Selection ---

    fun beginSelection(pos: TerminalPos) {
        selection = TerminalSelection(pos, pos)
    }

    fun extendSelection(pos: TerminalPos) {
        selection = selection?.copy(focus = pos) ?: TerminalSelection(pos, pos)
    }

    fun moveSelectionStart(pos: TerminalPos) {
        val sel = selection ?: return
        selection = TerminalSelection(sel.end, pos)
    }

    fun moveSelectionEnd(pos: TerminalPos) {
        val sel = selection ?: return
        selection = TerminalSelection(sel.start, pos)
    }

    fun clearSelection() {
        selection = null
    }

    /** Selects the word under [pos], or the single character there when it is no word. */
    fun selectWordAt(pos: TerminalPos) {
        val row = screen.getOrNull(pos.row)?.takeIf { it.isNotEmpty() } ?: return
        val col = pos.col.coerceIn(0, row.lastIndex)
        fun word(c: Int) = row[c].text.isEmpty() || (row[c].text.isNotBlank() && row[c].text[0] !in WORD_DELIMITERS)
        if (!word(col)) {
            selection = TerminalSelection(TerminalPos(pos.row, col), TerminalPos(pos.row, col + 1))
            return
        }
        var s = col
        while (s > 0 && word(s - 1)) s--
        var e = col + 1
        while (e < row.size && word(e)) e++
        selection = TerminalSelection(TerminalPos(pos.row, s), TerminalPos(pos.row, e))
    }

    /** Selects the logical line under [pos], all the rows it wraps over. */
    fun selectLineAt(pos: TerminalPos) {
        val lines = screen
        if (pos.row !in lines.indices) return
        var first = pos.row
        while (first > 0 && wrapped.getOrElse(first - 1) { false }) first--
        var last = pos.row
        while (last < lines.lastIndex && wrapped.getOrElse(last) { false }) last++
        selection = TerminalSelection(TerminalPos(first, 0), TerminalPos(last, lines[last].size))
    }

    /** The selected text, or null when nothing is selected. */
    fun selectedText(): String? {
        val sel = selection?.takeUnless { it.isEmpty } ?: return null
        return textBetween(sel.start, sel.end).takeIf { it.isNotEmpty() }
    }

    /** Keeps the selected text as the PRIMARY selection and returns it. */
    fun capturePrimarySelection(): String? = selectedText()?.also { primarySelection = it }

    // --- Mouse, focus, size ---

    /**
     * Reports a mouse event at [pos] with the pointer at ([xPx], [yPx]) in content pixels; true
     * when the remote program takes it.
     */
    fun reportMouse(
        button: MouseButton,
        type: MouseEventType,
        pos: TerminalPos,
        shift: Boolean,
        alt: Boolean,
        ctrl: Boolean,
        xPx: Int,
        yPx: Int,
    ): Boolean {
        if (!isLive) return false
        val row = (pos.row - scrollbackRows).coerceIn(0, rows - 1)
        val gridY = (yPx - scrollbackRows * cellHeightPx).toInt().coerceAtLeast(0)
        val bytes = emulator.encodeMouse(button, type, row, pos.col.coerceIn(0, cols - 1), shift, alt, ctrl, xPx, gridY)
            ?: return false
        write(bytes)
        return true
    }

    /** Tells the remote program the view gained or lost focus, when it asked to know. */
    fun notifyFocus(focused: Boolean) {
        emulator.encodeFocus(focused)?.let(::write)
    }

    /** The view's measured cells: mouse reports in pixels count from the grid's top. */
    fun updateViewport(heightPx: Float, scrollPx: Int, metrics: TerminalMetrics) {
        cellHeightPx = metrics.cellHeight
    }

    fun resize(size: PtySize) {
        if (size == lastSize) return
        if (lastSize?.let { it.cols != size.cols || it.rows != size.rows } == true) autoFit.retry()
        lastSize = size
        commands.trySend(TerminalCommand.Resize(size))
    }

    // --- Settings ---

    fun applyCursorStyle(shape: CursorShape, blink: Boolean) {
        commands.trySend(TerminalCommand.SetCursorDefault(shape, blink))
    }

    fun applyScrollback(lines: Int) {
        commands.trySend(TerminalCommand.SetMaxScrollback(lines))
    }

    fun applyClipboardWriteEnabled(enabled: Boolean) {
        commands.trySend(TerminalCommand.SetClipboardWriteEnabled(enabled))
    }

    // --- Recording ---

    /** Starts an asciicast recording of this terminal's output. */
    suspend fun startRecording(title: String?): RecordingOutcome {
        if (!isLive) return RecordingOutcome.NotLive
        if (!recording) {
            commands.send(TerminalCommand.StartRecording(title, System.currentTimeMillis(), cols, rows))
            recordingTitle = title
            recording = true
        }
        return RecordingOutcome.Started
    }

    /** Stops the recording and saves it in the data folder's `recordings`; the file, or null. */
    suspend fun stopRecording(): Path? {
        if (!recording) return null
        val cast = CompletableDeferred<String>()
        commands.send(TerminalCommand.StopRecording(cast))
        recording = false
        val text = cast.await()
        return withContext(Dispatchers.IO) {
            val name = (recordingTitle ?: "session").replace(Regex("[^A-Za-z0-9._-]+"), "_").take(40)
            val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
            val file = PrivateConfig.dataDir().resolve("recordings").resolve("$name-$stamp.cast")
            java.nio.file.Files.createDirectories(file.parent)
            PrivateConfig.writePrivateFile(file, text.encodeToByteArray())
            file
        }
    }

    /** Find in the terminal: [query] null while the find bar is closed. */
    @Stable
    inner class Search {
        var query: String? by mutableStateOf(null)
            private set
        var caseSensitive by mutableStateOf(false)
            private set
        var regex by mutableStateOf(false)
            private set
        var currentMatch: TerminalMatch? by mutableStateOf(null)
            private set
        /** The last row the view shows: a new search starts from there, upwards. */
        var anchorRow by mutableIntStateOf(0)
        /** Moves on every step, so the view scrolls even when the index stays the same. */
        var navVersion by mutableIntStateOf(0)
            private set
        var index by mutableIntStateOf(0)
            private set
        var count by mutableIntStateOf(0)
            private set

        fun open() {
            if (query == null) query = ""
        }

        fun close() {
            query = null
            currentMatch = null
            count = 0
        }

        fun update(text: String) {
            query = text
            currentMatch = null
            step(0)
        }

        fun toggleCaseSensitive() {
            caseSensitive = !caseSensitive
            step(0)
        }

        fun toggleRegex() {
            regex = !regex
            step(0)
        }

        fun next() = step(1)

        fun prev() = step(-1)

        private fun step(delta: Int) {
            val q = query?.takeIf { it.isNotEmpty() }
            val all = if (q == null) emptyList() else searchTerminal(screen, q, caseSensitive, regex).matches
            count = all.size
            if (all.isEmpty()) {
                currentMatch = null
                return
            }
            val current = currentMatch?.let { all.indexOf(it) } ?: -1
            index = if (current >= 0) {
                (current + delta).mod(all.size)
            } else {
                all.indexOfLast { it.row <= anchorRow }.let { if (it < 0) 0 else it }
            }
            currentMatch = all[index]
            navVersion++
        }
    }

    /** Ctrl+R: history search; [query] null while closed. */
    @Stable
    inner class ReverseSearch {
        var query: String? by mutableStateOf(null)
            private set
        var results: List<String> by mutableStateOf(emptyList())
            private set
        var index by mutableIntStateOf(0)
            private set

        fun open() {
            query = ""
            refresh()
        }

        fun close() {
            query = null
            results = emptyList()
        }

        /** Puts the selected command on the prompt. */
        fun accept() {
            val picked = results.getOrNull(index.mod(results.size.coerceAtLeast(1)))
            close()
            if (picked != null) applyHistoryCommand(picked)
        }

        fun next() {
            if (results.isNotEmpty()) index = (index + 1).coerceAtMost(results.lastIndex)
        }

        fun prev() {
            index = (index - 1).coerceAtLeast(0)
        }

        /** Drops the selected command from this session's list and from the history store. */
        fun deleteSelected() {
            val picked = results.getOrNull(index) ?: return
            synchronized(knownCommands) {
                knownCommands.removeAll { it == picked }
                executed.removeAll { it == picked }
            }
            if (history != null) scope.launch(Dispatchers.IO) { runCatching { history.deleteCommand(picked) } }
            refresh()
        }

        fun backspace() {
            query = query?.dropLast(1)
            refresh()
        }

        fun append(text: String) {
            query = (query ?: "") + text
            refresh()
        }

        private fun refresh() {
            val q = query ?: return
            results = commandsNewestFirst().filter { it.contains(q, ignoreCase = true) }
            index = index.coerceIn(0, (results.size - 1).coerceAtLeast(0))
        }
    }

    /** Mobile density auto-fit: shrinks the font until the program's screen fits the view. */
    @Stable
    inner class AutoFit {
        var scale by mutableFloatStateOf(1f)
            private set
        var converged by mutableStateOf(false)
            private set
        /** Set by the user: the scale stays where it is. */
        var locked by mutableStateOf(false)

        fun onScreenSettled(needsShrink: Boolean, floor: Float) {
            if (!needsShrink || scale <= floor) converged = true
            else scale = (scale - AUTO_FIT_STEP).coerceAtLeast(floor)
        }

        /** Back to full size, fitting anew. */
        fun reset() {
            scale = 1f
            converged = false
        }

        internal fun retry() {
            if (!locked) converged = false
        }
    }
}
