package app.garrinor.ui.terminal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.TermCell
import app.garrinor.shared.terminal.TerminalMatch
import app.garrinor.shared.terminal.TerminalPos
import app.garrinor.shared.terminal.TerminalState
import app.garrinor.shared.terminal.searchTerminal
import app.garrinor.ui.app.LocalUserActivity
import app.garrinor.ui.design.ClaimKeyboard
import app.garrinor.ui.design.ImeFunnelField
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_keyboard_input
import app.garrinor.ui.generated.resources.terminal_reverse_search_no_matches
import app.garrinor.ui.generated.resources.terminal_reverse_search_prompt
import app.garrinor.ui.theme.Garrinor
import kotlin.math.roundToInt
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Two clicks on the same cell less than this many milliseconds apart count as a repeat. A third
 * repeat selects the line, and the next one wraps back to a single click.
 */
private const val DOUBLE_CLICK_MS = 350
/**
 * This is half a blink period. The cursor is shown for 530 ms and then hidden for 530 ms, so one
 * full cycle takes 1060 ms.
 */
private const val CURSOR_BLINK_MS = 530L
/**
 * The per-row glyph run cache is cleared once it holds more than this many entries, so scrolling
 * through a long scrollback cannot grow it without bound.
 */
private const val GLYPH_RUN_CACHE_ROWS = 512

// Number of times TerminalScreen has been composed.
var terminalScreenCompositions = 0

private const val PADDING_DP = 14
private const val REVERSE_SEARCH_ROWS = 6
private const val HANDLE_RADIUS_DP = 7
/**
 * The touch radius is much larger than the drawn radius (22 dp against 7 dp), so a small handle is
 * still easy to grab with a finger.
 */
private const val HANDLE_TOUCH_RADIUS_DP = 22

// A cell that is already underlined or hidden gets no link underline.
private fun TermCell.blocksLinkUnderline(): Boolean = style.underline || style.hidden

@Composable
fun TerminalScreen(
    state: TerminalScreenState,
    modifier: Modifier = Modifier,
    /**
     * Keystrokes come from a hidden [ImeFunnelField] instead of the focused
     * canvas. Off by default.
     */
    imeInput: Boolean = false,
    /**
     * Transform applied to IME text in [imeInput] mode. null = none.
     */
    imeTransform: ((String) -> String)? = null,
    /**
     * Pin the drawn grid to exactly this many cols × rows; the font scales to
     * fit the viewport. null = fit the PTY to the viewport.
     */
    fixedGrid: PtySize? = null,
    /**
     * Scale the drawn text by [TerminalScreenState.autoFit]. Ignored under
     * [fixedGrid].
     */
    autoFitEnabled: Boolean = false,
    /**
     * Whether the hosting tab is the foreground one; only then does the
     * canvas claim the keyboard. Defaults to true.
     */
    focused: Boolean = true,
    /**
     * Host-drawn cursor. Receives a Modifier that places it at the caret.
     * null = no host cursor.
     */
    cursorOverlay: (@Composable (Modifier) -> Unit)? = null,
    /**
     * Open a path clicked in the terminal. null disables path links.
     */
    onOpenPath: ((String) -> Unit)? = null,
) {
    // This is incremented on every composition, including recompositions, not only the first one.
    terminalScreenCompositions++
    val appearance = LocalTerminalAppearance.current
    val termTheme = LocalTerminalTheme.current
    val cursorBg = termTheme.cursor
    val cursorFg = termTheme.cursorText
    val selectionBg = termTheme.selection
    val handleColor = termTheme.cursor
    val mono = rememberTerminalFontFamily(appearance.font)
    val density = LocalDensity.current
    val userActivity = LocalUserActivity.current
    val measurer = rememberTextMeasurer(cacheSize = 1024)
    val paddingPx = with(density) { PADDING_DP.dp.toPx() }

    var viewportSize by remember { mutableStateOf(IntSize.Zero) }
    val baseStyle = remember(appearance, termTheme) {
        TextStyle(
            color = termTheme.foreground,
            fontSize = appearance.fontSizeSp.sp,
            fontFamily = mono,
            // Disable ligatures so every character keeps its own cell.
            fontFeatureSettings = "\"liga\" 0, \"calt\" 0, \"dlig\" 0",
            letterSpacing = appearance.letterSpacingSp.sp,
            lineHeight = (appearance.fontSizeSp * appearance.lineHeight).sp,
        )
    }
    val baseMetrics = remember(baseStyle, density) {
        terminalMetrics(measurer, baseStyle, density)
    }
    // Auto-fit is ignored whenever a fixed grid is set, even if it was requested.
    val autoFitOn = autoFitEnabled && fixedGrid == null
    // Under a fixed grid the scale is whatever fits the requested cols and rows into the viewport.
    // With auto-fit it is the auto-fit scale. Otherwise the scale is 1.
    val fontScale = if (fixedGrid != null) {
        fitFontScale(
            viewportSize.width,
            viewportSize.height,
            paddingPx,
            baseMetrics,
            fixedGrid.cols,
            fixedGrid.rows,
        )
    } else if (autoFitOn) state.autoFit.scale else 1f
    val autoFitShrunk = autoFitOn && fontScale < 1f
    val textStyle = remember(baseStyle, fontScale, autoFitShrunk) {
        // At scale 1 the base style object itself is reused, so metrics and caches keyed on the
        // text style keep their identity.
        if (fontScale == 1f) {
            baseStyle
        } else {
            baseStyle.copy(
                fontSize = baseStyle.fontSize * fontScale,
                // A shrunk auto-fit screen uses its own line height ratio.
                lineHeight = if (autoFitShrunk)
                    baseStyle.fontSize * fontScale * autoFitLineHeightRatio(appearance.lineHeight)
                else
                    baseStyle.lineHeight * fontScale,
                letterSpacing = baseStyle.letterSpacing * fontScale,
            )
        }
    }
    val sessionState by state.state.collectAsState()
    val closed = sessionState is TerminalState.Closed
    val scroll = rememberScrollState()
    val focusRequester = remember { FocusRequester() }
    val imeFocusRequester = remember { FocusRequester() }
    val clipboard = rememberSystemClipboard()
    val clipboardScope = rememberCoroutineScope()
    val textToolbar = LocalTextToolbar.current
    val uriHandler = LocalUriHandler.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Coordinates of the scrolled content, for placing the text toolbar.
    var layoutCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Bumped on every copy; drives the "copied" banner.
    var copiedNonce by remember(state) { mutableStateOf(0) }
    // Hover state: the cell under the pointer, whether it sits on a link, and
    // the path under it.
    var hoverPos by remember { mutableStateOf<TerminalPos?>(null) }
    var linkHover by remember { mutableStateOf(false) }
    var hoveredPath by remember { mutableStateOf<String?>(null) }
    // Double/triple-click state for word/line selection.
    var clickCount by remember(state) { mutableStateOf(0) }
    var lastClickMark by remember(state) { mutableStateOf<TimeSource.Monotonic.ValueTimeMark?>(null) }
    var lastClickPos by remember(state) { mutableStateOf<TerminalPos?>(null) }

    fun copySelection() {
        val text = state.selectedText()
        // The text is read before the coroutine starts, so the clipboard receives the selection as
        // it was at copy time. The banner nonce is bumped at once, without waiting for the write.
        clipboardScope.launch { clipboard.setText(text) }
        copiedNonce++
    }

    fun pasteFromClipboard() {
        clipboardScope.launch {
            // A null clipboard result sends nothing to the session.
            val text = clipboard.getText() ?: return@launch
            state.paste(text)
        }
    }

    fun updateHoverAffordance(pos: TerminalPos, ctrl: Boolean) {
        // A path is only looked up while Ctrl is held and a path handler exists. A hyperlink alone
        // can still turn on the hand cursor without a path handler.
        val path = if (ctrl && onOpenPath != null) state.pathAt(pos) else null
        hoveredPath = path
        linkHover = ctrl && (path != null || state.hyperlinkAt(pos) != null)
    }

    val metrics = remember(textStyle, density) { terminalMetrics(measurer, textStyle, density) }
    val handleRadiusPx = with(density) { HANDLE_RADIUS_DP.dp.toPx() }
    val handleTouchRadiusPx = with(density) { HANDLE_TOUCH_RADIUS_DP.dp.toPx() }

    val searchOpen = state.search.query != null
    // Whether the canvas currently holds keyboard focus.
    val hasFocus = remember(state) { mutableStateOf(false) }
    // The canvas claims the keyboard only in the foreground tab, with the session open, outside
    // IME mode and while the find bar is closed.
    ClaimKeyboard(
        focusRequester,
        state,
        hasFocus,
        focused && !closed && !imeInput && !searchOpen,
    )
    // Follow new output and input.
    LaunchedEffect(state, metrics) {
        // The threshold is two cell heights, rounded. For example, a cell height of 18 px gives 36
        // px.
        val autoScroll = TerminalAutoScroll(
            state.inputVersion,
            (2 * metrics.cellHeight).roundToInt(),
        )
        // The auto-scroll logic runs again when output arrives, when input is sent, or when the
        // scrollable range changes.
        snapshotFlow { Triple(state.snapshotVersion, state.inputVersion, scroll.maxValue) }
            .collect { autoScroll.onChange(scroll, state) }
    }
    LaunchedEffect(state, metrics, paddingPx) {
        snapshotFlow { viewportSize to scroll.value }
            .collect { (size, offset) ->
                state.updateViewport(size.height - 2f * paddingPx, offset, metrics)
            }
    }
    LaunchedEffect(state) {
        state.clipboardCopies.collect { clipboard.setText(it) }
    }
    // This is keyed by the session, so the first resize of a new session is sent without the
    // debounce delay.
    var sized by remember(state) { mutableStateOf(false) }
    LaunchedEffect(state, viewportSize, metrics, paddingPx) {
        // Before the first layout the size is zero, and no PTY size is sent then.
        if (viewportSize.width == 0 || viewportSize.height == 0) return@LaunchedEffect
        // Debounce resizes after the first one.
        if (sized) delay(150L)
        val content = gridSizeFor(viewportSize.width, viewportSize.height, paddingPx, metrics)
        state.resize(
            if (fixedGrid == null) content
            else fixedGrid.copy(widthPx = content.widthPx, heightPx = content.heightPx)
        )
        sized = true
    }
    if (autoFitOn) {
        val autoFitFloorScale = autoFitFloor(appearance.fontSizeSp)
        LaunchedEffect(state, viewportSize, metrics, paddingPx, autoFitFloorScale) {
            if (viewportSize.width == 0 || viewportSize.height == 0) return@LaunchedEffect
            // Expected columns are taken from the current, already scaled metrics.
            val expectedCols = gridSizeFor(viewportSize.width, viewportSize.height, paddingPx, metrics).cols
            // This flag lives only for one run of the effect, so it resets whenever the viewport,
            // metrics or floor change.
            var stepped = false
            snapshotFlow {
                AutoFitScreenRead(
                    state.snapshotVersion,
                    state.cols,
                    state.screen,
                    state.rows,
                    state.cursorRow,
                )
            }.collect { read ->
                if (state.autoFit.step(read, expectedCols, autoFitFloorScale, stepped)) stepped = true
            }
        }
    }

    val blinkOn = remember { mutableStateOf(true) }
    LaunchedEffect(state.cursorBlink, state.cursorVisible, closed) {
        // When blinking does not apply, the cursor is left steadily visible instead of frozen in
        // its hidden phase.
        if (!(state.cursorBlink && state.cursorVisible && !closed)) {
            blinkOn.value = true
            return@LaunchedEffect
        }
        // This loop ends only by cancellation, when one of the effect keys changes.
        while (true) {
            blinkOn.value = true
            delay(CURSOR_BLINK_MS)
            blinkOn.value = false
            delay(CURSOR_BLINK_MS)
        }
    }

    // The cursor is only drawn after the first resize, so it never shows against a grid of the
    // wrong size.
    val cursorComposed = sized && !closed && state.cursorVisible
    val screen = state.screen
    val cursorRow = state.cursorRow
    val cursorCol = state.cursorCol
    // Viewport height left below the last grid row.
    val bottomSlack = with(density) {
        (viewportSize.height - 2 * paddingPx - state.rows * metrics.cellHeight)
            .coerceAtLeast(0f)
            .toDp()
    }
    val contentHeight = with(density) { (screen.size * metrics.cellHeight).toDp() }

    // The Text draws no characters. It exists only as the scrollable surface and the pointer
    // target, and the canvases draw the cells.
    val structural = remember { AnnotatedString("") }
    val palette = state.palette
    // Cached glyph styles are dropped whenever the text style, palette or theme changes.
    val glyphStyleCache = remember(textStyle, palette, termTheme) { HashMap<Any?, Any?>() }
    val structuralStyle = remember(textStyle) { textStyle.copy(color = Color.Transparent) }
    val cursorGlyphStyle = remember(textStyle, termTheme) { textStyle.copy(color = cursorFg) }
    val ghostStyle = remember(textStyle, termTheme) {
        textStyle.copy(color = termTheme.foreground.copy(alpha = 0.45f))
    }
    val underlineEffects = remember(metrics) {
        // The dash length scales with the cell height and is never below 1 px. For example, a cell
        // height of 21 px gives t = 1.5. The first effect is then 1.5 px on and 1.5 px off, and
        // the second is 6 px on and 4.5 px off.
        val t = (metrics.cellHeight / 14f).coerceAtLeast(1f)
        UnderlineEffects(
            PathEffect.dashPathEffect(floatArrayOf(t, t)),
            PathEffect.dashPathEffect(floatArrayOf(t * 4f, t * 3f)),
        )
    }

    Box(
        modifier
            .onSizeChanged { viewportSize = it }
            .background(termTheme.background)
    ) {
        if (sized && screen.isNotEmpty()) {
            val sel = state.selection
            val livePalette = state.palette
            val currentHit = state.search.currentMatch
            val screenVersion = state.screenContentVersion
            // Rows currently visible in the viewport.
            val searchWindow by remember(state, metrics, viewportSize, screenVersion) {
                derivedStateOf {
                    // For example, a scroll of 370 px with 18 px cells gives first row 20. An 800
                    // px viewport gives 44 + 1 = 45 rows, which is 20 until 65. The extra row
                    // covers a partly visible row at the bottom.
                    val firstRow = (scroll.value / metrics.cellHeight).toInt().coerceIn(0, screen.size)
                    val visibleRows = (viewportSize.height / metrics.cellHeight).toInt() + 1
                    firstRow until (firstRow + visibleRows).coerceAtMost(screen.size)
                }
            }
            LaunchedEffect(state, searchWindow) {
                // The search anchor follows the last visible row.
                state.search.anchorRow = searchWindow.last
            }
            val query = state.search.query
            val caseSensitive = state.search.caseSensitive
            val regex = state.search.regex
            // Only the visible rows are searched, and the result is regrouped by row for drawing.
            // The search reruns when the window scrolls or the content changes.
            val hitsByRow: Map<Int, List<TerminalMatch>> =
                remember(state, screenVersion, query, caseSensitive, regex, searchWindow) {
                    val searchQuery = state.search.query
                    // A null or empty query produces no highlights.
                    if (searchQuery.isNullOrEmpty()) {
                        emptyMap()
                    } else {
                        searchTerminal(
                            screen,
                            searchQuery,
                            state.search.caseSensitive,
                            state.search.regex,
                            startRow = searchWindow.first,
                            endRow = searchWindow.last + 1,
                        ).matches.groupBy { it.row }
                    }
                }
            val highlightByRow = rememberRowHighlights(state, screen, searchWindow)
            val linksByRow = remember(state, screenVersion, searchWindow) {
                linkScanPasses++
                linkSpansByRow(screen, searchWindow)
            }
            // This cache is replaced whenever the screen content version changes, so runs never
            // outlive the rows they were built from.
            val glyphRunCache = remember(state, screenVersion) { HashMap<Int, Any>() }
            Canvas(
                Modifier
                    .fillMaxSize()
                    .padding(PADDING_DP.dp)
                    .clipToBounds()
            ) {
                // Clearing the cache here bounds memory when many rows have been drawn against one
                // content version.
                if (glyphRunCache.size > GLYPH_RUN_CACHE_ROWS) glyphRunCache.clear()
                drawTerminalRows(
                    scroll.value,
                    metrics,
                    screen,
                    livePalette,
                    termTheme,
                    sel,
                    selectionBg,
                    hitsByRow,
                    highlightByRow,
                    glyphRunCache,
                    glyphStyleCache,
                    textStyle,
                    measurer,
                    underlineEffects,
                    linksByRow,
                    currentHit,
                    hoveredPath,
                )
            }
        }
        Box(
            Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .onFocusChanged {
                    hasFocus.value = it.isFocused
                    state.setFocused(it.isFocused)
                }
                .onPreviewKeyEvent { event ->
                    hoverPos?.let { updateHoverAffordance(it, event.isCtrlPressed) }
                    if (event.type == KeyEventType.KeyDown && !closed) {
                        // In IME mode, printable soft-keyboard keys are consumed here. Their text
                        // arrives through the funnel field's callback instead.
                        if (isImeOwnedPrintable(
                                imeInput,
                                event.isCtrlPressed,
                                event.isAltPressed,
                                event.utf16CodePoint,
                            ) && event.isSoftKeyboardEvent
                        ) {
                            return@onPreviewKeyEvent true
                        }
                        // While reverse search is open, every key-down is consumed and none
                        // reaches the session.
                        if (state.reverseSearch.query != null) {
                            when {
                                event.key == Key.Escape -> state.reverseSearch.close()
                                event.key == Key.Enter -> state.reverseSearch.accept()
                                // && binds tighter than ||, so this branch matches either Ctrl+R
                                // or the Up arrow.
                                event.isCtrlPressed && event.key == Key.R || event.key == Key.DirectionUp ->
                                    state.reverseSearch.next()
                                event.key == Key.DirectionDown -> state.reverseSearch.prev()
                                event.key == Key.Delete -> state.reverseSearch.deleteSelected()
                                event.key == Key.Backspace -> state.reverseSearch.backspace()
                                else -> {
                                    val cp = event.utf16CodePoint
                                    // Control characters, Ctrl and Alt chords, and code points
                                    // above the BMP are not appended. Limiting to below 65536
                                    // keeps toChar from truncating a value.
                                    if (cp in 32 until 65536 && !event.isCtrlPressed && !event.isAltPressed) {
                                        state.reverseSearch.append(cp.toChar().toString())
                                    }
                                }
                            }
                            return@onPreviewKeyEvent true
                        }
                        // Ctrl+R opens the local reverse search instead of being sent to the
                        // shell.
                        if (event.isCtrlPressed && event.key == Key.R) {
                            state.reverseSearch.open()
                            return@onPreviewKeyEvent true
                        }
                        val ghostOnScreen = state.hasSuggestion || state.suggestionTail != null
                        // Shift+Tab cycles suggestions only while one is visible. Otherwise it
                        // falls through to normal key mapping.
                        if (event.isShiftPressed && event.key == Key.Tab && ghostOnScreen) {
                            state.cycleSuggestion()
                            return@onPreviewKeyEvent true
                        }
                        // Clipboard chords are checked before key mapping, so they never reach the
                        // session as input.
                        val chord = clipboardChord(
                            event.isCtrlPressed,
                            event.isShiftPressed,
                            event.isAltPressed,
                            event.isInsertKey,
                            event.key,
                        )
                        if (chord != null) {
                            when (chord) {
                                ClipboardChord.Copy -> copySelection()
                                ClipboardChord.Paste -> pasteFromClipboard()
                            }
                            return@onPreviewKeyEvent true
                        }
                        val bytes = mapTerminalKey(
                            event.key,
                            event.isCtrlPressed,
                            event.utf16CodePoint,
                            event.isAltPressed,
                            event.isShiftPressed,
                            state.applicationCursorKeys,
                            state.applicationKeypad,
                        )
                        if (bytes != null) {
                            state.clearSelection()
                            textToolbar.hide()
                            // While a suggestion exists, plain Tab accepts it instead of sending a
                            // tab character.
                            if (bytes == "\t" && state.hasSuggestion) {
                                state.acceptSuggestion()
                            } else {
                                state.typeInput(bytes)
                            }
                            true
                        } else {
                            // Keys with no mapping are left unconsumed so other handlers can see
                            // them.
                            false
                        }
                    } else {
                        false
                    }
                }
                .focusable()
        ) {
            Text(
                structural,
                modifier = Modifier
                    .verticalScroll(scroll)
                    .padding(
                        start = PADDING_DP.dp,
                        top = PADDING_DP.dp,
                        end = PADDING_DP.dp,
                        bottom = PADDING_DP.dp + bottomSlack,
                    )
                    .height(contentHeight)
                    .fillMaxWidth()
                    .onGloballyPositioned { layoutCoords = it }
                    // Mouse wheel reporting.
                    .pointerInput(state, closed, metrics) {
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                // Wheel events are consumed only when the session reports them.
                                // Otherwise the scroll container receives them and scrolls the
                                // scrollback.
                                if (closed || event.type != PointerEventType.Scroll) continue
                                val change = event.changes.first()
                                if (state.reportWheel(cellAtOffset(change.position, metrics), change.scrollDelta.y)) {
                                    change.consume()
                                }
                            }
                        }
                    }
                    // Mouse motion reporting.
                    .pointerInput(state, closed, metrics) {
                        var lastHover: TerminalPos? = null
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                if (closed || event.type != PointerEventType.Move) continue
                                val pos = cellAtOffset(event.changes.first().position, metrics)
                                // Motion is reported only when the pointer enters a different
                                // cell.
                                if (pos != lastHover) {
                                    lastHover = pos
                                    state.reportMouseMotion(pos)
                                }
                            }
                        }
                    }
                    // Link and path hover.
                    .pointerInput(state, closed, metrics) {
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                // When the pointer leaves the view, all hover state is cleared.
                                if (event.type == PointerEventType.Exit) {
                                    hoverPos = null
                                    hoveredPath = null
                                    linkHover = false
                                } else {
                                    val pos = cellAtOffset(event.changes.first().position, metrics)
                                    hoverPos = pos
                                    updateHoverAffordance(pos, event.keyboardModifiers.isCtrlPressed)
                                }
                            }
                        }
                    }
                    .pointerHoverIcon(if (linkHover) PointerIcon.Hand else PointerIcon.Default)
                    // Mouse button reporting; copies a local selection on release.
                    .pointerInput(state, closed, metrics) {
                        // A drag or a release is forwarded only after the session accepted the
                        // press. Without that, a release instead copies a non-empty local
                        // selection.
                        var reported: TerminalPos? = null
                        var lastPos: TerminalPos? = null
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                if (closed) continue
                                val change = event.changes.first()
                                val pos = cellAtOffset(change.position, metrics)
                                when (event.type) {
                                    PointerEventType.Press -> if (state.reportMousePress(pos)) {
                                        reported = pos
                                        lastPos = pos
                                        change.consume()
                                    }
                                    PointerEventType.Move -> if (reported != null && pos != lastPos) {
                                        lastPos = pos
                                        state.reportMouseDrag(pos)
                                        change.consume()
                                    }
                                    PointerEventType.Release -> if (reported != null) {
                                        state.reportMouseRelease(pos)
                                        reported = null
                                        change.consume()
                                    } else if (state.selection?.isEmpty() == false) {
                                        copySelection()
                                    }
                                }
                            }
                        }
                    }
                    // Clicks, word/line selection, drag selection and links.
                    .pointerInput(state, metrics) {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            // In IME mode a tap focuses the hidden field and raises the soft
                            // keyboard, instead of focusing the canvas.
                            if (imeInput) {
                                imeFocusRequester.requestFocus()
                                keyboard?.show()
                            } else {
                                focusRequester.requestFocus()
                            }
                            val pos = cellAtOffset(down.position, metrics)
                            if (currentEvent.keyboardModifiers.isCtrlPressed) {
                                val path = state.pathAt(pos)
                                val uri = state.hyperlinkAt(pos)
                                // A path wins over a hyperlink on the same cell. If Ctrl is held
                                // but neither applies, the click falls through to normal
                                // selection.
                                if (path != null && onOpenPath != null) {
                                    onOpenPath(path)
                                    return@awaitEachGesture
                                }
                                if (uri != null) {
                                    uriHandler.openUri(uri)
                                    return@awaitEachGesture
                                }
                            }
                            val mark = lastClickMark
                            val repeated = mark != null && pos == lastClickPos &&
                                mark.elapsedNow().inWholeMilliseconds < DOUBLE_CLICK_MS
                            // The count cycles 1 → 2 → 3 → 1 for repeated clicks on the same cell,
                            // and any other click resets it to 1.
                            clickCount = if (repeated) clickCount % 3 + 1 else 1
                            lastClickMark = TimeSource.Monotonic.markNow()
                            lastClickPos = pos
                            when (clickCount) {
                                2 -> {
                                    state.selectWordAt(pos)
                                    copySelection()
                                    return@awaitEachGesture
                                }
                                3 -> {
                                    state.selectLineAt(pos)
                                    copySelection()
                                    return@awaitEachGesture
                                }
                            }
                            val anchors = state.selection
                                ?.takeIf { !it.isEmpty() }
                                ?.let { selectionHandleAnchors(it, metrics) }
                            // A touch near either handle keeps the current selection, so the drag
                            // below extends it instead of starting a new one.
                            val onHandle = anchors != null && (
                                (down.position - anchors.first).getDistance() <= handleTouchRadiusPx ||
                                    (down.position - anchors.second).getDistance() <= handleTouchRadiusPx
                                )
                            if (!onHandle) state.startSelection(pos)
                            var dragged = false
                            drag(down.id) { change ->
                                dragged = true
                                state.extendSelection(cellAtOffset(change.position, metrics))
                                change.consume()
                            }
                            // A tap that neither dragged nor touched a handle clears the
                            // selection. In IME mode a drag or a handle touch opens the text
                            // toolbar at the touch point, in root coordinates.
                            if (!dragged && !onHandle) {
                                state.clearSelection()
                                textToolbar.hide()
                            } else if (imeInput) {
                                val coords = layoutCoords
                                if (coords != null) {
                                    val at = coords.localToRoot(down.position)
                                    textToolbar.showMenu(
                                        rect = Rect(at, at),
                                        onCopyRequested = { copySelection() },
                                        onPasteRequested = { pasteFromClipboard() },
                                    )
                                }
                            }
                        }
                    },
                style = structuralStyle,
            )
        }
        if (cursorComposed && screen.isNotEmpty()) {
            val thickness = with(density) { 2.dp.toPx() }
            // Hidden cells give no glyph, so a block cursor never reveals hidden text. The lookup
            // also tolerates a cursor outside the screen.
            val glyph = screen.getOrNull(cursorRow)
                ?.getOrNull(cursorCol)
                ?.takeIf { !it.style.hidden }
                ?.text
            Canvas(
                Modifier
                    .fillMaxSize()
                    .padding(PADDING_DP.dp)
            ) {
                // The blink state is read inside the draw scope, so blinking only re-runs drawing,
                // not composition.
                if (!blinkOn.value) return@Canvas
                val topLeft = Offset(
                    cursorCol * metrics.cellWidth,
                    cursorRow * metrics.cellHeight - scroll.value,
                )
                when (state.cursorShape) {
                    CursorShape.Bar ->
                        drawRect(cursorBg, topLeft, Size(thickness, metrics.cellHeight))
                    CursorShape.Underline ->
                        drawRect(
                            cursorBg,
                            Offset(topLeft.x, topLeft.y + metrics.cellHeight - thickness),
                            Size(metrics.cellWidth, thickness),
                        )
                    else -> {
                        drawRect(cursorBg, topLeft, Size(metrics.cellWidth, metrics.cellHeight))
                        if (glyph != null) {
                            drawText(measurer, glyph, topLeft = topLeft, style = cursorGlyphStyle)
                        }
                    }
                }
            }
        }
        if (!closed && screen.isNotEmpty()) {
            // Inline suggestion drawn after the cursor.
            Canvas(
                Modifier
                    .fillMaxSize()
                    .padding(PADDING_DP.dp)
                    .clipToBounds()
            ) {
                val tail = state.suggestionTail ?: return@Canvas
                drawText(
                    measurer,
                    tail,
                    topLeft = Offset(
                        state.cursorCol * metrics.cellWidth,
                        state.cursorRow * metrics.cellHeight - scroll.value,
                    ),
                    style = ghostStyle,
                )
            }
        }
        val rsQuery = state.reverseSearch.query
        if (rsQuery != null && !closed) {
            val matches = state.reverseSearch.results
            val shown = matches.take(REVERSE_SEARCH_ROWS)
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Garrinor.colors.railBg.copy(alpha = 0.94f))
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Text(
                    stringResource(Res.string.terminal_reverse_search_prompt, rsQuery),
                    style = textStyle.copy(color = Garrinor.colors.dim),
                )
                if (shown.isEmpty()) {
                    Text(
                        stringResource(Res.string.terminal_reverse_search_no_matches),
                        style = textStyle.copy(color = Garrinor.colors.faint),
                    )
                } else {
                    shown.forEachIndexed { i, cmd ->
                        val selected = i == state.reverseSearch.index.mod(matches.size.coerceAtLeast(1))
                        Text(
                            cmd,
                            maxLines = 1,
                            style = textStyle.copy(
                                color = if (selected) Garrinor.colors.cyan else Garrinor.colors.textMid,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            ),
                        )
                    }
                }
            }
        }
        if (imeInput && !closed) {
            val anchors = state.selection
                ?.takeIf { !it.isEmpty() }
                ?.let { selectionHandleAnchors(it, metrics) }
            if (anchors != null) {
                val (startAnchor, endAnchor) = anchors
                // Selection handles: one above the start, one below the end.
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .padding(PADDING_DP.dp)
                ) {
                    val top = scroll.value.toFloat()
                    // The start handle sits one radius above its row, and the end handle sits one
                    // radius below the bottom of its row.
                    drawCircle(
                        handleColor,
                        handleRadiusPx,
                        Offset(startAnchor.x, startAnchor.y - top - handleRadiusPx),
                    )
                    drawCircle(
                        handleColor,
                        handleRadiusPx,
                        Offset(endAnchor.x, endAnchor.y - top + metrics.cellHeight + handleRadiusPx),
                    )
                }
            }
        }
        // The funnel field is removed while search is open, so typed text goes to the search bar.
        if (imeInput && !closed && !searchOpen) {
            ImeFunnelField(
                stringResource(Res.string.term_keyboard_input),
                Modifier.focusRequester(imeFocusRequester),
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.None,
                ),
            ) { text ->
                userActivity()
                state.clearSelection()
                textToolbar.hide()
                // The optional transform is applied before the text is sent to the session.
                state.typeInput(imeTransform?.invoke(text) ?: text)
            }
        }
        cursorOverlay?.let { slot ->
            val (caretX, caretY) = caretOffsetPx(
                state.cursorRow,
                state.cursorCol,
                state.screen.size,
                metrics,
                scroll.value,
            )
            slot(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(
                        PADDING_DP.dp + with(density) { caretX.toDp() },
                        PADDING_DP.dp + with(density) { caretY.toDp() },
                    )
            )
        }
        if (searchOpen && !closed) {
            if (imeInput) {
                TerminalSearchBar(
                    state,
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .padding(6.dp),
                    true,
                )
            } else {
                TerminalSearchBar(
                    state,
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp),
                )
            }
        }
        CopiedBanner(copiedNonce, Modifier.align(Alignment.TopCenter))
    }
}
