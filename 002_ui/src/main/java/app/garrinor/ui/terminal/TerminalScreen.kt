/*
 * Renders a terminal session as a Compose screen and sends keyboard, IME, pointer and clipboard
 * input back into a TerminalScreenState. TerminalScreen derives a text style and cell metrics from
 * the appearance, theme and fit settings, and uses the same metrics to size the PTY and to draw.
 * Several LaunchedEffects keep auto-scroll, the viewport, find-match scrolling, resizing and
 * auto-fit in step with the state's version counters. Stacked Canvases paint content, caret, ghost
 * suggestion and selection handles over an invisible Text whose height is the screen's row count,
 * which provides vertical scrolling and hosts every pointer handler. Clipboard work runs on a
 * composition-scoped coroutine scope, and failures other than cancellation are dropped.
 */
package app.garrinor.ui.terminal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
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
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.terminal.CursorShape
import app.garrinor.shared.terminal.MouseButton
import app.garrinor.shared.terminal.MouseEventType
import app.garrinor.shared.terminal.TermCell
import app.garrinor.shared.terminal.TermStyle
import app.garrinor.shared.terminal.TerminalMatch
import app.garrinor.shared.terminal.TerminalPos
import app.garrinor.shared.terminal.TerminalSelection
import app.garrinor.shared.terminal.TerminalState
import app.garrinor.shared.terminal.highlight.applyTo
import app.garrinor.shared.terminal.searchTerminal
import app.garrinor.ui.app.LocalUserActivity
import app.garrinor.ui.design.ClaimKeyboard
import app.garrinor.ui.design.ImeFunnelField
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_keyboard_input
import app.garrinor.ui.generated.resources.terminal_reverse_search_no_matches
import app.garrinor.ui.generated.resources.terminal_reverse_search_prompt
import app.garrinor.ui.theme.Garrinor
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

internal const val DOUBLE_CLICK_MS = 350
/**
 * Half of one blink period: the caret is shown for this long, then hidden for this long, by the
 * loop in the blink effect.
 */
private const val CURSOR_BLINK_MS = 530L
/**
 * Cap on cached glyph-run rows. The cache is cleared wholesale, not trimmed, once this cap is
 * passed, both before each draw and before each insert.
 */
private const val GLYPH_RUN_CACHE_ROWS = 512

// Number of times TerminalScreen has been composed.
var terminalScreenCompositions = 0

/**
 * Inset, in dp, on every side of the grid. Its pixel value is subtracted twice, once per side,
 * whenever the grid size or the visible height is derived, and it offsets every overlay Canvas.
 */
private const val PADDING_DP = 14
/**
 * At most this many reverse-search results are listed at once; the window slides to keep the
 * picked one inside it.
 */
private const val REVERSE_SEARCH_ROWS = 6
/**
 * Drawn radius of the touch selection handles.
 */
private const val HANDLE_RADIUS_DP = 7
/**
 * Hit radius passed to the gesture handler; it is larger than the drawn radius so a handle is
 * easier to grab than it looks.
 */
private const val HANDLE_TOUCH_RADIUS_DP = 22

// A cell that is already underlined or hidden gets no link underline.
private fun TermCell.blocksLinkUnderline(): Boolean = style.underline || style.hidden

/**
 * Composes the whole terminal view for one session. Style and metrics flow into PTY sizing and
 * drawing. Keys reach the state through the focusable Box's preview handler, or through the hidden
 * IME field in imeInput mode. Pointer input reaches it through five pointerInput blocks on the
 * structural Text. Overlays are added in z-order: content, key-handling Box, caret, ghost
 * suggestion, reverse-search panel, handles, IME field, host cursor, find bar and copied banner.
 */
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
    // Counts every composition of this function. The counter is a plain global var, so nothing
    // recomposes when it changes.
    terminalScreenCompositions++
    val appearance = LocalTerminalAppearance.current
    val termTheme = LocalTerminalTheme.current
    val cursorBg = termTheme.cursor
    val cursorFg = termTheme.cursorText
    val selectionBg = termTheme.selection
    // Selection handles share the caret colour.
    val handleColor = termTheme.cursor
    val mono = rememberTerminalFontFamily(appearance.font)
    val density = LocalDensity.current
    val userActivity = LocalUserActivity.current
    // One measurer is shared by the content, caret and ghost Canvases and by metrics measurement,
    // so its cache of 1024 layouts serves all of them.
    val measurer = rememberTextMeasurer(cacheSize = 1024)
    val paddingPx = with(density) { PADDING_DP.dp.toPx() }

    // Kept as a MutableState object rather than only a delegated value, so that helpers outside
    // composition, such as visibleRowWindow and SearchScrollRunner, can read the latest size.
    val viewportSizeState = remember { mutableStateOf(IntSize.Zero) }
    val viewportSize by viewportSizeState
    // Rebuilt only when appearance or theme changes. The line height is font size times the ratio;
    // for example 14sp at 1.2 gives 16.8sp.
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
    // Metrics of the unscaled style. fitFontScale works from these, so a fixed-grid scale is
    // always derived from the base size and never from metrics that are already scaled.
    val baseMetrics = remember(baseStyle, density) {
        terminalMetrics(measurer, baseStyle, density)
    }
    // A fixed grid overrides auto-fit entirely.
    val autoFitOn = autoFitEnabled && fixedGrid == null
    // Three cases: a fixed grid scales so cols × rows fit the viewport; auto-fit uses the state's
    // current scale; otherwise the scale stays at 1.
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
    // At scale 1 the same baseStyle instance is returned, so downstream remember keys such as
    // metrics and the style caches stay stable. Example without shrink: 14sp, line height 16.8sp,
    // scale 0.8 gives 11.2sp and a line height of 13.44sp. With auto-fit shrinking, the line
    // height becomes 11.2sp times autoFitLineHeightRatio(1.2) instead.
    val textStyle = remember(baseStyle, fontScale, autoFitShrunk) {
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
    // Only used to tell whether the session has closed. A closed session stops key handling, the
    // caret, the ghost text, reverse search and the IME field.
    val sessionState by state.state.collectAsState()
    val closed = sessionState is TerminalState.Closed
    // One scroll state drives the structural Text's scrolling, the row offset of every Canvas,
    // auto-scroll and the viewport reports.
    val scroll = rememberScrollState()
    // Focus target for the key-handling Box. The pointer gesture handler also receives it.
    val focusRequester = remember { FocusRequester() }
    // Focus target for the hidden IME funnel field. It is passed to the gesture handler so a tap
    // in imeInput mode can route focus there.
    val imeFocusRequester = remember { FocusRequester() }
    val clipboard = rememberSystemClipboard()
    val clipboardScope = rememberCoroutineScope()
    val textToolbar = LocalTextToolbar.current
    val uriHandler = LocalUriHandler.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Coordinates of the scrolled content, for placing the text toolbar.
    val layoutCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Bumped on every copy; drives the "copied" banner.
    val copiedNonce = remember(state) { mutableStateOf(0) }
    // Hover state: the cell under the pointer, whether it sits on a link, and
    // the path under it.
    val hoverPos = remember { mutableStateOf<TerminalPos?>(null) }
    val linkHover = remember { mutableStateOf(false) }
    val hoveredPath = remember { mutableStateOf<HoveredPath?>(null) }
    // Double/triple-click state for word/line selection.
    val clickCount = remember(state) { mutableStateOf(0) }
    val lastClickMark = remember(state) { mutableStateOf<TimeMark?>(null) }
    val lastClickPos = remember(state) { mutableStateOf<TerminalPos?>(null) }

    // Cell metrics from the possibly scaled style. Every cell-to-pixel conversion below uses these
    // metrics, not baseMetrics.
    val metrics = remember(textStyle, density) { terminalMetrics(measurer, textStyle, density) }
    val handleRadiusPx = with(density) { HANDLE_RADIUS_DP.dp.toPx() }
    val handleTouchRadiusPx = with(density) { HANDLE_TOUCH_RADIUS_DP.dp.toPx() }

    // The find bar counts as open whenever the query is non-null, even if it is empty.
    val searchOpen = state.search.query != null
    // Whether the canvas currently holds keyboard focus.
    val hasFocus = remember(state) { mutableStateOf(false) }
    // The canvas claims the keyboard only for the foreground tab with a live session, outside IME
    // mode and while the find bar is closed, so the bar or the funnel field can hold focus
    // instead.
    ClaimKeyboard(
        focusRequester,
        state,
        hasFocus,
        focused && !closed && !imeInput && !searchOpen,
    )
    // Follow new output and input.
    LaunchedEffect(state, metrics) {
        // The threshold is two cell heights rounded to pixels; for example a cellHeight of 18.4
        // gives 37 px.
        val autoScroll = TerminalAutoScroll(
            state.inputVersion,
            (2 * metrics.cellHeight).roundToInt(),
        )
        // Emits whenever the screen content, the typed input or the scroll extent changes, so
        // auto-scroll reacts to output, to keystrokes and to growth of the content height.
        snapshotFlow { Triple(state.snapshotVersion, state.inputVersion, scroll.maxValue) }
            .collect(AutoScrollCollector(autoScroll, scroll, state))
    }
    // Reports the visible grid height, which is the viewport minus padding on both sides, together
    // with the scroll offset. Example: an 800 px viewport with 28 px padding reports 744.
    LaunchedEffect(state, metrics, paddingPx) {
        snapshotFlow { viewportSize to scroll.value }
            .collect { (size, offset) ->
                state.updateViewport(size.height - 2f * paddingPx, offset, metrics)
            }
    }
    // Drains copy requests coming from the session side into the system clipboard.
    LaunchedEffect(state) {
        state.clipboardCopies.collect(ClipboardCollector(clipboard))
    }
    // Scroll the current find match into view on every step.
    LaunchedEffect(state, scroll, paddingPx, metrics) {
        SearchScrollRunner(state, viewportSizeState, scroll, paddingPx, metrics).run()
    }
    // Becomes true after the first PTY resize. Until then, neither the content nor the caret is
    // drawn.
    val sizedState = remember(state) { mutableStateOf(false) }
    val sized = readSized(sizedState)
    // Restarts on any change of viewport, metrics or padding. Because a restart cancels a pending
    // delay, a burst of size changes sends only the last resize. Only the first resize is
    // immediate, and a zero-sized viewport is skipped.
    LaunchedEffect(state, viewportSize, metrics, paddingPx) {
        if (viewportSize.width == 0 || viewportSize.height == 0) return@LaunchedEffect
        // Debounce resizes after the first one.
        if (readSized(sizedState)) delay(150L)
        // Grid size that fits the current viewport with the current metrics.
        val content = gridSizeFor(viewportSize.width, viewportSize.height, paddingPx, metrics)
        // With a fixed grid, cols and rows stay pinned and only the pixel dimensions follow the
        // viewport.
        state.resize(
            if (fixedGrid == null) content
            else fixedGrid.copy(widthPx = content.widthPx, heightPx = content.heightPx)
        )
        // Set after the resize call, so the content and caret appear only once the PTY has its
        // first size.
        writeSized(sizedState, true)
    }
    // The effect is composed only while auto-fit is on, so switching auto-fit off cancels its
    // collector.
    if (autoFitOn) {
        val autoFitFloorScale = autoFitFloor(appearance.fontSizeSp)
        LaunchedEffect(state, viewportSize, metrics, paddingPx, autoFitFloorScale) {
            if (viewportSize.width == 0 || viewportSize.height == 0) return@LaunchedEffect
            // Columns the viewport would hold at the current metrics, handed to the collector for
            // comparison with the state's columns.
            val expectedCols = gridSizeFor(viewportSize.width, viewportSize.height, paddingPx, metrics).cols
            // One flag shared by every emission of this collector run. It is recreated whenever
            // the effect restarts.
            val stepped = Ref.BooleanRef()
            // Re-emits whenever the content version, column count, screen, row count or caret row
            // changes.
            snapshotFlow {
                AutoFitScreenRead(
                    state.snapshotVersion,
                    state.cols,
                    state.screen,
                    state.rows,
                    state.cursorRow,
                )
            }.collect(AutoFitCollector(stepped, state, expectedCols, autoFitFloorScale))
        }
    }

    // Starts visible, so a caret appears at once when blinking begins.
    val blinkOn = remember { mutableStateOf(true) }
    // Keyed on the three inputs. When blinking is off, the caret is hidden or the session is
    // closed, the loop is cancelled and the caret is left steadily on.
    LaunchedEffect(state.cursorBlink, state.cursorVisible, closed) {
        if (!(state.cursorBlink && state.cursorVisible && !closed)) {
            blinkOn.value = true
            return@LaunchedEffect
        }
        // Runs until the effect is cancelled by a change in its keys or by leaving composition.
        while (true) {
            blinkOn.value = true
            delay(CURSOR_BLINK_MS)
            blinkOn.value = false
            delay(CURSOR_BLINK_MS)
        }
    }

    // The caret is composed only after the first resize, on a live session, while the remote side
    // keeps it visible.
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
    // Scroll extent: every row in the screen list times the cell height, converted to dp for the
    // structural Text.
    val contentHeight = with(density) { (screen.size * metrics.cellHeight).toDp() }

    // An empty text: the Text exists only to carry scrolling, padding, sizing and pointer
    // handlers, and draws nothing itself.
    val structural = remember { AnnotatedString("") }
    val palette = state.palette
    // Maps each cell style to an array indexed by highlight-kind ordinal that holds the derived
    // TextStyle. It is reset whenever the text style, palette or theme changes, so cached colours
    // never outlive the palette.
    val glyphStyleCache = remember(textStyle, palette, termTheme) { HashMap<TermStyle, Array<TextStyle?>>() }
    // Transparent style for the structural Text, so its line metrics apply without visible glyphs.
    val structuralStyle = remember(textStyle) { textStyle.copy(color = Color.Transparent) }
    val cursorGlyphStyle = remember(textStyle, termTheme) { textStyle.copy(color = cursorFg) }
    // Ghost suggestions use the theme foreground at 45% alpha.
    val ghostStyle = remember(textStyle, termTheme) {
        textStyle.copy(color = termTheme.foreground.copy(alpha = 0.45f))
    }
    // Stroke unit t is one-fourteenth of the cell height, at least 1 px. Example: a 28 px cell
    // gives t = 2, so the first effect dashes 2 on and 2 off, and the second dashes 8 on and 6
    // off.
    val underlineEffects = remember(metrics) {
        val t = (metrics.cellHeight / 14f).coerceAtLeast(1f)
        UnderlineEffects(
            PathEffect.dashPathEffect(floatArrayOf(t, t)),
            PathEffect.dashPathEffect(floatArrayOf(t * 4f, t * 3f)),
        )
    }

    // The outer Box's measured size becomes the viewport size, which sizing, auto-fit and the
    // visible-window calculations all depend on.
    Box(
        modifier
            .onSizeChanged { onViewportSizeChanged(viewportSizeState, it) }
            .background(termTheme.background)
    ) {
        // Content is painted only after the first resize and when there is at least one row.
        if (sized && screen.isNotEmpty()) {
            // Reads the selection, palette, current match and content version during composition,
            // so a change to any of them recomposes and redraws the content.
            val sel = state.selection
            val livePalette = state.palette
            val currentHit = state.search.currentMatch
            val screenVersion = state.screenContentVersion
            // Rows currently visible in the viewport.
            val searchWindowState = remember(state, metrics, viewportSize, screenVersion) {
                // derivedStateOf turns scroll offsets into a row range, so scrolling recomposes
                // only when the visible range actually changes.
                derivedStateOf { visibleRowWindow(scroll, metrics, screen.size, viewportSizeState) }
            }
            val searchWindow = readSearchWindow(searchWindowState)
            // Each time the visible window moves, the find anchor is set to its last row.
            LaunchedEffect(state, searchWindow) {
                state.search.anchorRow = searchWindow.last
            }
            val query = state.search.query
            val caseSensitive = state.search.caseSensitive
            val regex = state.search.regex
            // Searches only the visible rows, from first up to but not including last + 1, and
            // groups the hits by row. A null or empty query gives no hits, and rows outside the
            // window get no highlight.
            val hitsByRow: Map<Int, List<TerminalMatch>> =
                remember(state, screenVersion, query, caseSensitive, regex, searchWindow) {
                    val searchQuery = state.search.query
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
            // Per-row highlight objects for the visible window. Their identity is what the
            // glyph-run cache checks.
            val highlightByRow = rememberRowHighlights(state, screen, searchWindow)
            // Detected link spans for the visible rows, rescanned when content or window changes.
            // Each rescan bumps the linkScanPasses counter.
            val linksByRow = remember(state, screenVersion, searchWindow) {
                linkScanPasses++
                linkSpansByRow(screen, searchWindow)
            }
            // Per-row glyph runs. The whole cache is dropped when the screen content version
            // changes.
            val glyphRunCache = remember(state, screenVersion) { HashMap<Int, Pair<RowHighlight?, List<GlyphRun>>>() }
            Canvas(
                Modifier
                    .fillMaxSize()
                    .padding(PADDING_DP.dp)
                    .clipToBounds()
            ) {
                // Enforces the row cap before each draw pass, so the cache cannot grow across
                // frames past GLYPH_RUN_CACHE_ROWS plus one pass of visible rows.
                if (glyphRunCache.size > GLYPH_RUN_CACHE_ROWS) glyphRunCache.clear()
                drawTerminalContent(
                    scroll,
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
                    this,
                )
            }
        }
        // Full-size focusable layer. It owns keyboard focus and key handling, and its child Text
        // carries scrolling and pointer input. focusable() is applied after the handlers so events
        // reach onPreviewKeyEvent.
        Box(
            Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .onFocusChanged { onFocusChanged(hasFocus, state, it) }
                .onPreviewKeyEvent { event ->
                    readHoverPos(hoverPos)?.let {
                        // Every key event, including Ctrl being pressed or released, re-evaluates
                        // the hover affordance at the last pointer cell, so the link cursor and
                        // path underline follow Ctrl without any pointer motion.
                        state.updateHoverAffordance(onOpenPath, hoveredPath, linkHover, it, event.isCtrlPressed)
                    }
                    // Only key-down on a live session is handled. Key-ups and all keys of a closed
                    // session return false, which leaves them unconsumed.
                    if (event.type == KeyEventType.KeyDown && !closed) {
                        // In IME mode, printable keys are consumed here. A soft keyboard's text
                        // arrives through the funnel field's callback; a hardware key's text takes
                        // the same way in, through the IME transform.
                        if (isImeOwnedPrintable(
                                imeInput,
                                event.isCtrlPressed,
                                event.isAltPressed,
                                event.utf16CodePoint,
                            )
                        ) {
                            // Soft-keyboard events are consumed here without typing, because their
                            // text arrives through the funnel field. A hardware key's code point
                            // goes through Character.toChars, which yields a surrogate pair for
                            // code points above the BMP.
                            if (!event.isSoftKeyboardEvent) handleImeCommit(String(Character.toChars(event.utf16CodePoint)), imeTransform, userActivity, state, textToolbar)
                            return@onPreviewKeyEvent true
                        }
                        // While reverse search is open, it swallows every key-down, including keys
                        // it does not act on.
                        if (state.reverseSearch.query != null) {
                            when {
                                event.key == Key.Escape -> state.reverseSearch.close()
                                event.key == Key.Enter -> state.reverseSearch.accept()
                                // && binds tighter than ||, so this branch matches Ctrl+R or a
                                // plain Up arrow.
                                event.isCtrlPressed && event.key == Key.R || event.key == Key.DirectionUp ->
                                    state.reverseSearch.next()
                                event.key == Key.DirectionDown -> state.reverseSearch.prev()
                                event.key == Key.Delete -> state.reverseSearch.deleteSelected()
                                event.key == Key.Backspace -> state.reverseSearch.backspace()
                                else -> {
                                    // Appends only printable BMP code points (32 to 65535), and
                                    // only without Ctrl or Alt. Anything else is consumed and
                                    // ignored.
                                    val cp = event.utf16CodePoint
                                    if (cp in 32 until 65536 && !event.isCtrlPressed && !event.isAltPressed) {
                                        state.reverseSearch.append(cp.toChar().toString())
                                    }
                                }
                            }
                            return@onPreviewKeyEvent true
                        }
                        // Reached only when reverse search is closed, because the open case
                        // returned above.
                        if (event.isCtrlPressed && event.key == Key.R) {
                            state.reverseSearch.open()
                            return@onPreviewKeyEvent true
                        }
                        // Ctrl+Shift+F opens the find bar.
                        if (event.isCtrlPressed && event.isShiftPressed && event.key == Key.F) {
                            state.search.open()
                            return@onPreviewKeyEvent true
                        }
                        // A ghost counts as shown if a suggestion exists or a tail is pending
                        // display.
                        val ghostOnScreen = state.hasSuggestion || state.suggestionTail != null
                        // Shift+Tab cycles suggestions only while a ghost is showing. Otherwise it
                        // falls through to normal key mapping.
                        if (event.isShiftPressed && event.key == Key.Tab && ghostOnScreen) {
                            state.cycleSuggestion()
                            return@onPreviewKeyEvent true
                        }
                        // Clipboard chords take priority over terminal key mapping, so a matching
                        // chord never reaches the remote side.
                        val chord = clipboardChord(
                            event.isCtrlPressed,
                            event.isShiftPressed,
                            event.isAltPressed,
                            event.isInsertKey,
                            event.key,
                        )
                        if (chord != null) {
                            when (chord) {
                                ClipboardChord.Copy -> state.copySelection(clipboardScope, clipboard, copiedNonce)
                                ClipboardChord.Paste -> pasteFromClipboard(clipboardScope, clipboard, state)
                            }
                            return@onPreviewKeyEvent true
                        }
                        // Translates the key into the byte sequence to send, respecting the
                        // application cursor and keypad modes. A null result means the key is not
                        // handled here and returns false.
                        val bytes = mapTerminalKey(
                            event.key,
                            event.isCtrlPressed,
                            event.utf16CodePoint,
                            event.isAltPressed,
                            event.isShiftPressed,
                            state.applicationCursorKeys,
                            state.applicationKeypad,
                        )
                        // Any key that produces input clears the selection and hides the copy menu
                        // before the bytes are sent.
                        if (bytes != null) {
                            state.clearSelection()
                            textToolbar.hide()
                            // A bare Tab accepts a pending suggestion instead of sending a tab to
                            // the remote side.
                            if (bytes == "\t" && state.hasSuggestion) {
                                state.acceptSuggestion()
                            } else {
                                state.typeInput(bytes)
                            }
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                }
                .focusable()
        ) {
            // Invisible scroll host. Its height equals the rows times the cell height, and its
            // bottom padding adds the slack below the grid, so the scroll extent matches the drawn
            // grid.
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
                    .onGloballyPositioned { onLayoutChanged(layoutCoords, it) }
                    // Wheel: the remote program's mouse report, or arrows on the alt screen, or
                    // local scrollback.
                    .pointerInput(state, closed, metrics) {
                        // Restarts when the session, its closed flag or the metrics change, so
                        // wheel handling always uses the current cell size.
                        awaitPointerEventScope { with(TerminalWheelScroll(closed, state, metrics)) { run() } }
                    }
                    // Buttonless motion for any-event mouse tracking.
                    .pointerInput(state, closed, metrics) {
                        // The last reported hover cell lives in this block's scope and is
                        // recreated whenever the block restarts.
                        val lastHover = Ref.ObjectRef<TerminalPos>()
                        awaitPointerEventScope { trackHoverMotion(closed, state, lastHover, metrics) }
                    }
                    // Link and path hover.
                    .pointerInput(state, metrics, onOpenPath) {
                        awaitPointerEventScope {
                            updateHoverState(hoverPos, linkHover, hoveredPath, state, metrics, onOpenPath)
                        }
                    }
                    .pointerHoverIcon(if (readLinkHover(linkHover)) PointerIcon.Hand else PointerIcon.Default)
                    // Middle and right buttons: reported, or PRIMARY paste and copy.
                    .pointerInput(state, closed, metrics) {
                        // Tracks which button was reported as pressed and where, across events
                        // within this handler's lifetime.
                        val reported = Ref.ObjectRef<MouseButton?>()
                        val lastPos = Ref.ObjectRef<TerminalPos?>()
                        awaitPointerEventScope {
                            handleMouseButtons(closed, state, reported, lastPos, metrics, clipboardScope, clipboard, copiedNonce)
                        }
                    }
                    // Clicks, word/line selection, drag selection, touch handles and links.
                    .pointerInput(state, metrics, imeInput, onOpenPath) {
                        // Handles one gesture per loop, with click-count state kept in the
                        // remembered MutableStates, so double and triple clicks span gestures.
                        awaitEachGesture {
                            terminalPointerGesture(
                                textToolbar,
                                focusRequester,
                                state,
                                onOpenPath,
                                imeInput,
                                imeFocusRequester,
                                keyboard,
                                metrics,
                                uriHandler,
                                lastClickPos,
                                lastClickMark,
                                clickCount,
                                clipboardScope,
                                handleTouchRadiusPx,
                                layoutCoords,
                                clipboard,
                                copiedNonce,
                            )
                        }
                    },
                style = structuralStyle,
            )
        }
        // Separate Canvas, so blink redraws touch only the caret layer and not the content.
        if (cursorComposed && screen.isNotEmpty()) {
            val thickness = with(density) { 2.dp.toPx() }
            // Glyph under the caret, or null when the cell is hidden or the caret lies outside the
            // screen.
            val glyph = screen.getOrNull(cursorRow)
                ?.getOrNull(cursorCol)
                ?.takeIf { !it.style.hidden }
                ?.text
            Canvas(
                Modifier
                    .fillMaxSize()
                    .padding(PADDING_DP.dp)
            ) {
                drawCursor(
                    blinkOn.value,
                    cursorCol,
                    cursorRow,
                    metrics,
                    scroll,
                    state,
                    cursorBg,
                    glyph,
                    measurer,
                    cursorGlyphStyle,
                    thickness,
                )
            }
        }
        // Ghost layer for live sessions. It is clipped to the padded area like the content.
        if (!closed && screen.isNotEmpty()) {
            // Inline suggestion drawn after the cursor.
            Canvas(
                Modifier
                    .fillMaxSize()
                    .padding(PADDING_DP.dp)
                    .clipToBounds()
            ) {
                drawGhostSuggestion(state, metrics, scroll, measurer, ghostStyle)
            }
        }
        val rsQuery = state.reverseSearch.query
        if (rsQuery != null && !closed) {
            val matches = state.reverseSearch.results
            // The size is coerced to at least 1 to avoid modulo by zero, and mod() wraps negative
            // indexes. Example: index -1 with 10 results picks 9.
            val picked = state.reverseSearch.index.mod(matches.size.coerceAtLeast(1))
            // The rows shown follow the selection, so it stays visible past the first rows.
            val firstShown = (picked - REVERSE_SEARCH_ROWS + 1).coerceAtLeast(0)
            // Example: picked 8 gives firstShown 3, so rows 3 through 8 are listed; picked 2 gives
            // firstShown 0.
            val shown = matches.drop(firstShown).take(REVERSE_SEARCH_ROWS)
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
                    // The row at absolute index picked is drawn bold in cyan, and every other row
                    // in mid text colour.
                    shown.forEachIndexed { i, cmd ->
                        val selected = firstShown + i == picked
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
        // Touch-style handles exist only in IME mode on a live session.
        if (imeInput && !closed) {
            // Null when there is no selection or it is empty, so no handle Canvas is composed.
            val anchors = state.selection
                ?.takeIf { !it.isEmpty }
                ?.let { selectionHandleAnchors(it, metrics) }
            if (anchors != null) {
                val (startAnchor, endAnchor) = anchors
                // Selection handles: one above the start, one below the end.
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .padding(PADDING_DP.dp)
                ) {
                    drawSelectionHandles(startAnchor, endAnchor, scroll.value, metrics, handleRadiusPx, handleColor)
                }
            }
        }
        // The funnel field leaves composition while the find bar is open, so the bar's own field
        // can take focus.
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
                handleImeCommit(text, imeTransform, userActivity, state, textToolbar)
            }
        }
        // Places the host slot at the caret with the same padding offset as the Canvases, with the
        // caret position adjusted for scroll.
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
        // In IME mode the bar spans the top edge. Otherwise it sits compact at the top-right
        // corner.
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
        // The banner reacts to changes of the nonce, which every successful copy increments.
        CopiedBanner(readCopiedNonce(copiedNonce), Modifier.align(Alignment.TopCenter))
    }
}

/**
 * Reading .value from composition subscribes the caller. The small read and write helpers below
 * wrap single MutableState accesses.
 */
private fun readSearchWindow(searchWindow: State<IntRange>): IntRange = searchWindow.value

internal fun readViewportSize(viewportSize: MutableState<IntSize>): IntSize = viewportSize.value

private fun writeViewportSize(viewportSize: MutableState<IntSize>, size: IntSize) {
    viewportSize.value = size
}

private fun readSessionState(sessionState: State<TerminalState>): TerminalState = sessionState.value

private fun readLayoutCoords(layoutCoords: MutableState<LayoutCoordinates?>): LayoutCoordinates? =
    layoutCoords.value

private fun writeLayoutCoords(
    layoutCoords: MutableState<LayoutCoordinates?>,
    coordinates: LayoutCoordinates?,
) {
    layoutCoords.value = coordinates
}

private fun readCopiedNonce(copiedNonce: MutableState<Int>): Int = copiedNonce.value

private fun writeCopiedNonce(copiedNonce: MutableState<Int>, value: Int) {
    copiedNonce.value = value
}

private fun readHoverPos(hoverPos: MutableState<TerminalPos?>): TerminalPos? = hoverPos.value

internal fun writeHoverPos(hoverPos: MutableState<TerminalPos?>, pos: TerminalPos?) {
    hoverPos.value = pos
}

private fun readLinkHover(linkHover: MutableState<Boolean>): Boolean = linkHover.value

internal fun writeLinkHover(linkHover: MutableState<Boolean>, hover: Boolean) {
    linkHover.value = hover
}

private fun readHoveredPath(hoveredPath: MutableState<HoveredPath?>): HoveredPath? = hoveredPath.value

internal fun writeHoveredPath(hoveredPath: MutableState<HoveredPath?>, path: HoveredPath?) {
    hoveredPath.value = path
}

internal fun readClickCount(clickCount: MutableState<Int>): Int = clickCount.value

internal fun writeClickCount(clickCount: MutableState<Int>, value: Int) {
    clickCount.value = value
}

internal fun readLastClickMark(lastClickMark: MutableState<TimeMark?>): TimeMark? = lastClickMark.value

internal fun writeLastClickMark(lastClickMark: MutableState<TimeMark?>, mark: TimeMark?) {
    lastClickMark.value = mark
}

internal fun readLastClickPos(lastClickPos: MutableState<TerminalPos?>): TerminalPos? = lastClickPos.value

internal fun writeLastClickPos(lastClickPos: MutableState<TerminalPos?>, pos: TerminalPos?) {
    lastClickPos.value = pos
}

/**
 * Read from composition, and inside the resize effect to choose whether to debounce.
 */
private fun readSized(sized: MutableState<Boolean>): Boolean = sized.value

private fun writeSized(sized: MutableState<Boolean>, value: Boolean) {
    sized.value = value
}

/** `(x, y)` dp → cell via the shared pure grid hit-test. */
private fun TerminalScreenState.cellAt(metrics: TerminalMetrics, x: Float, y: Float): TerminalPos =
    cellAtOffset(x, y, metrics)

/** [cellAt] clamped onto the current screen snapshot: the row to its last line, the
 * column to at most the row's length. Unclamped when the snapshot is empty. */
internal fun TerminalScreenState.posAt(metrics: TerminalMetrics, x: Float, y: Float): TerminalPos {
    val p = cellAt(metrics, x, y)
    val snap = screen
    // With an empty snapshot there is no row to clamp to, so the raw cell is returned.
    if (snap.isEmpty()) return p
    val row = p.row.coerceIn(0, snap.lastIndex)
    // The column may equal the row length, one past the last cell. Example: on an 80-cell row, a
    // point past the right edge gives column 80.
    return TerminalPos(row, p.col.coerceIn(0, snap[row].size))
}

/** Whether ctrl-hovering `pos` would find an openable link — the pointer-cursor
 * affordance. Pure hit-test, no side effects / events. */
private fun TerminalScreenState.linkUnderPos(pos: TerminalPos): Boolean =
    openableLinkAt(screen, pos.row, pos.col) != null

/** The ctrl+click-openable file path under `pos`, or null when the feature is
 * off (no [onOpenPath] wired), the row is outside the screen, or no candidate
 * sits there. */
internal fun TerminalScreenState.filePathUnderPos(
    onOpenPath: ((String) -> Unit)?,
    pos: TerminalPos,
): TextLinkSpan? {
    onOpenPath ?: return null // nothing to hand a path to
    val line = screen.getOrNull(pos.row) ?: return null
    return filePathSpanAt(line, pos.col)
}

/**
 * Recompute the ctrl+hover affordance at `pos`: the highlighted file-path
 * candidate plus the pointer-cursor flag. A link under the pointer wins over a
 * bare path, so no path is highlighted there.
 */
internal fun TerminalScreenState.updateHoverAffordance(
    onOpenPath: ((String) -> Unit)?,
    hoveredPath: MutableState<HoveredPath?>,
    linkHover: MutableState<Boolean>,
    pos: TerminalPos,
    ctrl: Boolean,
) {
    // Without Ctrl, both link and path are cleared. A link under the pointer suppresses the path
    // lookup.
    val onLink = ctrl && linkUnderPos(pos)
    val path = if (ctrl && !onLink) filePathUnderPos(onOpenPath, pos) else null
    // The hovered path remembers its row, so the draw pass underlines only on that row.
    val newHover = path?.let { HoveredPath(pos.row, it) }
    writeHoveredPath(hoveredPath, newHover)
    // The hand cursor shows for either a link or a path.
    writeLinkHover(linkHover, onLink || path != null)
}

/**
 * Report a mouse event at `(x, y)` to the session.
 *
 * Forwards the cell from [posAt], the held modifiers, and the raw `x`/`y`
 * offsets truncated to whole pixels and clamped to non-negative. Returns the
 * result of [reportMouse], so the caller can decide whether to consume the event.
 */
internal fun TerminalScreenState.reportMouseAt(
    metrics: TerminalMetrics,
    button: MouseButton,
    type: MouseEventType,
    x: Float,
    y: Float,
    shift: Boolean = false,
    alt: Boolean = false,
    ctrl: Boolean = false,
): Boolean = reportMouse(button, type, posAt(metrics, x, y), shift, alt, ctrl, x.toInt().coerceAtLeast(0), y.toInt().coerceAtLeast(0))

/**
 * Write the current non-empty selection to the system clipboard, then pulse the
 * copy-confirmation flash. A no-op when nothing is selected (no blank clobber).
 *
 * Launched on the given `clipboardScope`.
 */
internal fun TerminalScreenState.copySelection(
    clipboardScope: CoroutineScope,
    clipboard: SystemClipboard,
    copiedNonce: MutableState<Int>,
) {
    val text = selectedText() ?: return // nothing selected → no-op (no blank clobber)
    // The text is read synchronously before launching, so clearing the selection right after the
    // call does not affect what gets written.
    clipboardScope.launch {
        try {
            clipboard.write(text)
        } catch (e: CancellationException) {
            throw e // let cooperative cancellation unwind
        } catch (e: Exception) {
            return@launch // write failed — just don't flash
        }
        // Pulse only after a successful write; a failure here drops only the flash.
        try {
            copiedNonce.value += 1 // pulse the copy-confirmation overlay
        } catch (e: CancellationException) {
            throw e // still honour cooperative cancellation
        } catch (e: Exception) {
            // The clip write already succeeded, so drop only the flash.
        }
    }
}

/**
 * Suspends on the clipboard read. Any failure propagates to the caller's try block.
 */
internal suspend fun fetchClipboardText(clipboard: SystemClipboard): String? = clipboard.read()

internal fun pasteFromClipboard(
    clipboardScope: CoroutineScope,
    clipboard: SystemClipboard,
    state: TerminalScreenState,
) {
    // Reads and pastes asynchronously. A null clipboard pastes nothing, and non-cancellation
    // errors are dropped silently.
    clipboardScope.launch {
        try {
            fetchClipboardText(clipboard)?.let { state.paste(it) }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (ignored: Exception) {
        }
    }
}

/**
 * Pastes the PRIMARY selection, falling back to [TerminalScreenState.primarySelection]
 * and then to the CLIPBOARD; blank candidates are skipped.
 *
 * The PRIMARY read runs off the main thread on [Dispatchers.Default].
 */
internal fun pastePrimaryOrClipboard(
    clipboardScope: CoroutineScope,
    state: TerminalScreenState,
    clipboard: SystemClipboard,
) {
    // Fallback order: the PRIMARY selection read on Dispatchers.Default, then the state's stored
    // primary text, then the clipboard. Blank text at either of the first two steps moves on to
    // the next step.
    clipboardScope.launch {
        try {
            val primary = withContext(Dispatchers.Default) { readPrimary() }
                ?.takeIf { it.isNotBlank() }
                ?: state.primarySelection?.takeIf { it.isNotBlank() }
            if (primary != null) {
                state.paste(primary)
            } else {
                fetchClipboardText(clipboard)?.let { state.paste(it) }
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (ignored: Exception) {
        }
    }
}

/**
 * Writes the captured primary-selection text to PRIMARY on [Dispatchers.Default];
 * does nothing when there is no text to capture.
 */
internal fun publishPrimary(state: TerminalScreenState, clipboardScope: CoroutineScope) {
    // Captured synchronously, before any coroutine starts. A null result launches nothing.
    val text = state.capturePrimarySelection()
    if (text != null) {
        clipboardScope.launch {
            try {
                withContext(Dispatchers.Default) { writePrimary(text) }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (ignored: Exception) {
            }
        }
    }
}

/**
 * Shows the system copy menu (`TextToolbar`) anchored at the active selection. The anchor
 * is [selectionAnchorRect] converted from terminal-body-local to window coordinates.
 * Skipped when there's no selection, no selected text, or the body's coordinates aren't
 * attached.
 */
internal fun showCopyMenu(
    state: TerminalScreenState,
    metrics: TerminalMetrics,
    textToolbar: TextToolbar,
    layoutCoords: MutableState<LayoutCoordinates?>,
    clipboardScope: CoroutineScope,
    clipboard: SystemClipboard,
    copiedNonce: MutableState<Int>,
) {
    // Each precondition returns silently: a selection must exist, produce text, and have attached
    // layout coordinates.
    val sel = state.selection ?: return
    state.selectedText() ?: return
    val coords = layoutCoords.value?.takeIf { it.isAttached } ?: return
    // The anchor rectangle is in the structural Text's local space. Its two corners are mapped to
    // window space, because the toolbar expects window coordinates.
    val local = selectionAnchorRect(sel, metrics)
    val bounds = Rect(
        topLeft = coords.localToWindow(Offset(local.left, local.top)),
        bottomRight = coords.localToWindow(Offset(local.right, local.bottom)),
    )
    // The copy callback re-reads the selected text at tap time, not when the menu opens, and hides
    // the menu whether or not there is text.
    textToolbar.showMenu(
        rect = bounds,
        onCopyRequested = {
            val text = state.selectedText()
            if (text != null) {
                clipboardScope.launch {
                    try {
                        clipboard.write(text)
                        // Incremented only after the write returns, so a failed write shows no
                        // banner.
                        copiedNonce.value += 1
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (ignored: Exception) {
                    }
                }
            }
            textToolbar.hide()
        },
    )
}

/** Stores the measured viewport size. */
internal fun onViewportSizeChanged(viewportSize: MutableState<IntSize>, size: IntSize) {
    // Written from onSizeChanged. Everything keyed on viewportSize recomputes from this value.
    viewportSize.value = size
}

/**
 * The visible-row range for the current scroll offset and viewport height.
 */
internal fun visibleRowWindow(
    scroll: ScrollState,
    metrics: TerminalMetrics,
    screenRowCount: Int,
    viewportSize: MutableState<IntSize>,
): IntRange = visibleRowWindow(
    scroll.value.toFloat(),
    viewportSize.value.height.toFloat(),
    metrics.cellHeight,
    screenRowCount,
)

/**
 * Paints the visible rows of one frame. Each row goes through these passes in order, each layered
 * over the last: background runs, selection tint, search hits, glyph runs with their SGR
 * underlines, OSC-8 link underlines, detected-link underlines, and the hovered-path underline.
 */
private fun drawTerminalContent(
    scroll: ScrollState,
    metrics: TerminalMetrics,
    screen: List<List<TermCell>>,
    palette: Map<Int, Color>,
    termTheme: TerminalTheme,
    sel: TerminalSelection?,
    selectionBg: Color,
    hitsByRow: Map<Int, List<TerminalMatch>>,
    highlightByRow: Map<Int, RowHighlight>,
    glyphRunCache: HashMap<Int, Pair<RowHighlight?, List<GlyphRun>>>,
    glyphStyleCache: HashMap<TermStyle, Array<TextStyle?>>,
    textStyle: TextStyle,
    measurer: TextMeasurer,
    underlineEffects: UnderlineEffects,
    linksByRow: Map<Int, List<TextLinkSpan>>,
    currentHit: TerminalMatch?,
    hoveredPath: MutableState<HoveredPath?>,
    canvas: DrawScope,
) {
    // Rows are placed at row × cellHeight minus the scroll offset, so the Canvas does not scroll
    // itself; only this offset moves the rows.
    val scrollPx = scroll.value
    val cw = metrics.cellWidth; val chh = metrics.cellHeight
    // Draw only the rows visible at the current scroll offset.
    val drawWindow = visibleRowWindow(scrollPx.toFloat(), canvas.size.height, chh, screen.size)
    // The window uses the Canvas height, which is the padded area, not the full viewport.
    for (r in drawWindow) {
        // Example: row 50, 20 px cells and a scroll of 900 give top = 100.
        val top = r * chh - scrollPx; val row = screen[r]
        // Paint background runs.
        var c = 0
        // Adjacent cells with equal non-default backgrounds merge into one rect. A run reaching
        // the row's end extends to the Canvas width. Example: cells 3 to 5 red on a 6-cell row
        // paint from 3·cw to the right edge.
        while (c < row.size) {
            val bg = cellBgColor(row[c].style, palette, termTheme)
            // A null colour means the default background already painted by the Box, so no rect is
            // drawn.
            if (bg == null) { c++; continue }
            val s = c
            c++
            while (c < row.size && cellBgColor(row[c].style, palette, termTheme) == bg) c++
            canvas.drawRect(bg, Offset(s * cw, top), Size(((if (c >= row.size) canvas.size.width else c * cw) - s * cw), chh))
        }
        // Selection tint, drawn between the background runs and the glyphs.
        if (sel != null && !sel.isEmpty) {
            // Merges contiguous selected cells on this row into single tint rects.
            var k = 0
            while (k < row.size) {
                if (sel.contains(r, k)) {
                    val s = k
                    while (k < row.size && sel.contains(r, k)) k++
                    canvas.drawRect(selectionBg, Offset(s * cw, top), Size((k - s) * cw, chh))
                } else k++
            }
        }
        // Search hits; the current hit is painted with the stronger color.
        hitsByRow[r]?.forEach { hit ->
            canvas.drawRect(
                color = if (hit == currentHit) termTheme.searchCurrentMatch else termTheme.searchMatch,
                topLeft = Offset(hit.startCol * cw, top),
                size = Size((hit.endCol - hit.startCol) * cw, chh),
            )
        }
        // Paint glyphs as colored runs. Blank runs draw no text, and the TextStyle for each
        // style/kind pair is derived once and cached.
        val rowHighlight = highlightByRow[r]
        // Glyph runs are cached per row, stamped with the RowHighlight instance they were
        // derived from; a different instance means the runs are re-derived.
        val runs = run {
            // A cached entry is reused only if it was built from this exact RowHighlight instance.
            // Identity (===) is compared, not equality.
            val cached = glyphRunCache[r]
            if (cached != null && cached.first === rowHighlight) cached.second
            else {
                // Guards inserts within a single pass, so the cache stays capped even while
                // drawing many rows.
                if (glyphRunCache.size >= GLYPH_RUN_CACHE_ROWS) glyphRunCache.clear()  // hard cap
                glyphRuns(row, rowHighlight).also { glyphRunCache[r] = rowHighlight to it }
            }
        }
        // Each run starts at its column times the cell width, and its underline spans span cells.
        for (run in runs) {
            val x = run.col * cw
            if (run.text.isNotBlank()) {
                // Creates the per-style array lazily, one slot per highlight kind.
                val byKind = glyphStyleCache.getOrPut(run.style) { arrayOfNulls(HIGHLIGHT_KIND_COUNT) }
                // On a cache miss, the highlight kind is applied to the run style and the result
                // is converted to a TextStyle once, then stored for later frames.
                val gstyle = byKind[run.kind.ordinal] ?: toGlyphStyle(
                    applyTo(run.kind, run.style), textStyle, palette, termTheme
                ).also { byKind[run.kind.ordinal] = it }
                canvas.drawGlyphText(measurer, run.text, Offset(x, top), gstyle)
            }
            // SGR underline of the run.
            if (run.style.underline) drawCellUnderline(canvas, run.style, x, top, run.span * cw, chh, palette, underlineEffects, termTheme)
        }
        // OSC-8 hyperlink runs get the link underline; cells for which blocksLinkUnderline
        // holds split the stroke.
        var h = 0
        // Groups consecutive cells that share the same hyperlink URI into one link, so two
        // different adjacent links are underlined separately.
        while (h < row.size) {
            val uri = row[h].hyperlink
            if (uri == null) {
                h++
                continue
            }
            val from = h
            // Advances h to the end of the link, so the outer loop resumes after it.
            while (h < row.size && row[h].hyperlink == uri) h++
            val to = h
            var k = from
            // Underlines the link's cells in stretches, skipping cells that are underlined or
            // hidden, so the stroke breaks around them instead of doubling up.
            while (k < to) {
                if (row[k].blocksLinkUnderline()) {
                    k++
                    continue
                }
                val runStart = k
                while (k < to && !row[k].blocksLinkUnderline()) k++
                drawCellUnderline(canvas, LINK_UNDERLINE_STYLE, runStart * cw, top, (k - runStart) * cw, chh, palette, underlineEffects, termTheme)
            }
        }
        // Detected links are underlined only on cells that carry no hyperlink.
        for (link in linksByRow[r].orEmpty()) {
            // Walks each detected span and underlines only stretches with no OSC-8 hyperlink and
            // no blocking style. Those hyperlink cells already got their underline in the pass
            // above.
            var k = link.start
            while (k < link.endExclusive) {
                if (row[k].hyperlink == null && !row[k].blocksLinkUnderline()) {
                    val runStart = k
                    while (k < link.endExclusive && row[k].hyperlink == null && !row[k].blocksLinkUnderline()) k++
                    drawCellUnderline(canvas, LINK_UNDERLINE_STYLE, runStart * cw, top, (k - runStart) * cw, chh, palette, underlineEffects, termTheme)
                    continue
                }
                k++
            }
        }

        // Read during drawing, so a change to the hovered path invalidates this Canvas without
        // recomposition.
        val currentHoveredPath = hoveredPath.value
        if (currentHoveredPath != null && currentHoveredPath.row == r) {
            var k = currentHoveredPath.span.start
            // Bounded by the row length as well as the span end, so a span longer than the row
            // stops at its last cell.
            while (k < currentHoveredPath.span.endExclusive && k < row.size) {
                if (row[k].blocksLinkUnderline()) {
                    k++
                    continue
                }
                val runStart = k
                while (k < currentHoveredPath.span.endExclusive && k < row.size && !row[k].blocksLinkUnderline()) k++
                drawCellUnderline(canvas, LINK_UNDERLINE_STYLE, runStart * cw, top, (k - runStart) * cw, chh, palette, underlineEffects, termTheme)
            }
        }

    }
}

/**
 * Mirrors focus into hasFocus for ClaimKeyboard and notifies the session on both gain and loss.
 */
private fun onFocusChanged(
    hasFocus: MutableState<Boolean>,
    state: TerminalScreenState,
    focusState: FocusState,
) {
    hasFocus.value = focusState.isFocused
    state.notifyFocus(focusState.isFocused)
}

/**
 * Keeps the latest coordinates for showCopyMenu, which maps the selection rect to window space.
 */
private fun onLayoutChanged(
    layoutCoords: MutableState<LayoutCoordinates?>,
    coordinates: LayoutCoordinates,
) {
    layoutCoords.value = coordinates
}

/** Draws the caret at ([cursorCol], [cursorRow]), shifted by the scroll offset, in the current cursor shape. */

private fun DrawScope.drawCursor(

    blinkOn: Boolean,

    cursorCol: Int,

    cursorRow: Int,

    metrics: TerminalMetrics,

    scroll: ScrollState,

    state: TerminalScreenState,

    cursorBg: Color,

    glyph: String?,

    measurer: TextMeasurer,

    cursorGlyphStyle: TextStyle,

    thickness: Float,

) {

    // During the off half of a blink, nothing is drawn at all.
    if (!blinkOn) return

    val x = cursorCol * metrics.cellWidth

    // Same scroll-relative placement as the content rows, so the caret tracks its row while
    // scrolling.
    val y = cursorRow * metrics.cellHeight - scroll.value

    when (state.cursorShape) {

        CursorShape.Block -> {

            // Filled cell, with the glyph under the caret redrawn in

            // cursorGlyphStyle so it stays legible.

            drawRect(cursorBg, topLeft = Offset(x, y), size = Size(metrics.cellWidth, metrics.cellHeight))

            // Blank or missing glyphs are not redrawn; the filled cell alone shows the caret.
            if (!glyph.isNullOrBlank()) drawGlyphText(measurer, glyph, Offset(x, y), cursorGlyphStyle)

        }

        // A strip of thickness px along the bottom edge of the cell.
        CursorShape.Underline -> drawRect(

            cursorBg,

            topLeft = Offset(x, y + metrics.cellHeight - thickness),

            size = Size(metrics.cellWidth, thickness),

        )

        // A vertical strip of thickness px at the cell's left edge.
        CursorShape.Bar -> drawRect(

            cursorBg,

            topLeft = Offset(x, y),

            size = Size(thickness, metrics.cellHeight),

        )

    }

}



/**

 * Autosuggestion tail painted at the caret in [ghostStyle]. Nothing is drawn

 * when [TerminalScreenState.suggestionTail] is null.

 */

private fun DrawScope.drawGhostSuggestion(

    state: TerminalScreenState,

    metrics: TerminalMetrics,

    scroll: ScrollState,

    measurer: TextMeasurer,

    ghostStyle: TextStyle,

) {

    // Drawn at the caret cell and clipped by the Canvas at the padded area's right edge.
    val tail = state.suggestionTail ?: return

    val x = state.cursorCol * metrics.cellWidth

    val y = state.cursorRow * metrics.cellHeight - scroll.value

    drawGlyphText(measurer, tail, Offset(x, y), ghostStyle)

}



/** Selection handles at [startAnchor] and [endAnchor], shifted up by the scroll offset. */

private fun DrawScope.drawSelectionHandles(

    startAnchor: Offset,

    endAnchor: Offset,

    scrollY: Int,

    metrics: TerminalMetrics,

    handleRadiusPx: Float,

    handleColor: Color,

) {

    // Anchors are in content coordinates, so the scroll offset is subtracted from y only.
    val s = startAnchor.copy(y = startAnchor.y - scrollY)

    drawSelectionHandle(s, handleRadiusPx, metrics.cellHeight, SelectionHandle.START, handleColor)

    val e = endAnchor.copy(y = endAnchor.y - scrollY)

    drawSelectionHandle(e, handleRadiusPx, metrics.cellHeight, SelectionHandle.END, handleColor)

}



/**

 * Handle an IME-committed string: run it through [imeTransform] (if given), then

 * feed it to the active reverse search, or type it into the terminal otherwise.

 * In reverse search, backspace/DEL delete, CR/LF accept, and other control

 * characters are dropped.

 */

private fun handleImeCommit(

    raw: String,

    imeTransform: ((String) -> String)?,

    userActivity: () -> Unit,

    state: TerminalScreenState,

    textToolbar: TextToolbar,

) {

    // The transform may turn input into an empty string, in which case nothing happens: no
    // activity ping, no selection change, no input.
    val out = imeTransform?.invoke(raw) ?: raw

    if (out.isNotEmpty()) {

        // Counts as user activity only when text actually goes somewhere.
        userActivity()

        state.clearSelection()

        textToolbar.hide()

        // With reverse search open, the text is processed character by character: a newline
        // accepts mid-string, and the characters after it are then handled in the state that
        // accept leaves behind.
        if (state.reverseSearch.query != null) {

            for (ch in out) {

                when (ch) {

                    '\b', '\u007f' -> state.reverseSearch.backspace()

                    '\n', '\r' -> state.reverseSearch.accept()

                    else -> if (ch >= ' ') state.reverseSearch.append(ch.toString())

                }

            }

        } else {

            // Without reverse search, the whole transformed string is typed as one input.
            state.typeInput(out)

        }

    }

}



/**
 * Copies the selection, then clears it and hides the toolbar. The clear is safe to do at once
 * because copySelection reads the text before launching its write.
 */
private fun copyAndDismiss(

    state: TerminalScreenState,

    textToolbar: TextToolbar,

    clipboardScope: CoroutineScope,

    clipboard: SystemClipboard,

    copiedNonce: MutableState<Int>,

) {

    state.copySelection(clipboardScope, clipboard, copiedNonce)

    state.clearSelection()

    textToolbar.hide()

}
