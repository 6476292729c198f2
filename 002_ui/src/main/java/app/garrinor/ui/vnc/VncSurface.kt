package app.garrinor.ui.vnc

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isForwardPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import app.garrinor.ui.design.ClaimKeyboard
import app.garrinor.ui.design.untrustedLabel
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.rd_surface
import app.garrinor.ui.generated.resources.rd_surface_release
import app.garrinor.ui.remote.RemoteDesktopScreenState
import app.garrinor.ui.remote.RemoteModifiers
import app.garrinor.ui.remote.RemoteStatsOverlay
import app.garrinor.ui.remote.RemoteViewport
import app.garrinor.ui.remote.readLockKeys
import app.garrinor.ui.remote.remoteKeyEvent
import app.garrinor.ui.remote.remoteModifier
import app.garrinor.ui.settings.releaseKeyboardChord
import app.garrinor.ui.terminal.SystemClipboard
import app.garrinor.ui.terminal.rememberSystemClipboard
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import org.jetbrains.compose.resources.stringResource

/**
 * The VNC framebuffer surface: draws the decoded remote desktop, forwards
 * pointer and keyboard input when [interactive], and renders the remote
 * cursor sprite.
 *
 * Always dark ([Color.Black] backdrop) — a remote desktop is content, not app
 * chrome. The measured size and display density feed
 * [RemoteDesktopScreenState.onViewportSize].
 */
@Composable
internal fun VncSurface(
    screen: RemoteDesktopScreenState,
    interactive: Boolean = true,
    onPointerY: (Float) -> Unit = {},
) {
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val focus = remember { FocusRequester() }
    // State keyed on screen is rebuilt when the screen changes, so a new session starts without
    // the old pointer or focus.
    val hasFocus = remember(screen) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val pointerOverImage = remember { mutableStateOf(false) }
    val pointerPos = remember(screen) { mutableStateOf<Offset?>(null) }
    val latestPointer = remember(screen) { LatestPointer() }
    val pointerTick = remember(screen) { Channel<Unit>(Channel.CONFLATED) }

    LaunchedEffect(screen) {
        // Each frame request publishes the newest frame at the next frame boundary.
        screen.frameRequests.collect(FrameTickCollector(screen))
    }
    LaunchedEffect(screen) {
        // Ticks are conflated, so only the most recent pointer position is applied.
        pointerTick.receiveAsFlow().collect(PointerPosCollector(latestPointer, pointerPos))
    }

    val paneLabel = stringResource(
        Res.string.rd_surface,
        untrustedLabel(screen.serverName),
        stringResource(Res.string.rd_surface_release, releaseKeyboardChord()),
    )
    val density = LocalDensity.current.density
    var modifier: Modifier = Modifier
        .fillMaxSize()
        .clipToBounds()
        .background(Color.Black)
        .semantics { contentDescription = paneLabel }
        .onSizeChanged { size ->
            canvasSize.value = size
            // Density is sent along with the pixel size, so the screen state receives both in a
            // single RemoteViewport.
            screen.onViewportSize(RemoteViewport(size, density))
        }
    // derivedStateOf recomposes only when a sprite appears or disappears, not on every sprite
    // update.
    val trackedSprite by remember(screen) {
        derivedStateOf { screen.cursor != null }
    }
    if (shouldHideLocalCursor(
            interactive,
            screen.viewOnly,
            pointerOverImage.value,
            screen.systemCursor,
            trackedSprite || screen.capabilities.cursorHandover,
        )
    ) {
        // A null icon leaves the platform cursor in place.
        hiddenPointerIcon()?.let { modifier = modifier.pointerHoverIcon(it) }
    }
    // The pointerInput block is keyed on screen only. Reading through this state lets it call the
    // latest onPointerY without restarting.
    val reportPointerY = rememberUpdatedState(onPointerY)
    if (interactive) {
        modifier = modifier
            .pointerInput(screen) {
                awaitPointerEventScope {
                    // The full loop: buttons, drags past the edge, and the wheel as RFB button
                    // pairs; it hands positions to the sprite through latestPointer and the tick.
                    pointerEventLoop(
                        reportPointerY,
                        focus,
                        screen,
                        latestPointer,
                        pointerTick,
                        pointerOverImage,
                        canvasSize,
                    )
                }
            }
            .focusRequester(focus)
            .onFocusChanged {
                hasFocus.value = it.isFocused
                // Lock-key state is read again on gaining focus, since it may have changed while
                // focus was elsewhere.
                if (it.isFocused) screen.onLockKeys(readLockKeys(null))
                screen.notifyFocus(it.isFocused)
            }
            .onPreviewKeyEvent { ev ->
                val pressed = when (ev.type) {
                    KeyEventType.KeyDown -> true
                    KeyEventType.KeyUp -> false
                    else -> return@onPreviewKeyEvent false
                }
                // The release chord is consumed on both down and up, so neither half reaches the
                // server. Only the down acts, so focus is cleared once.
                if (isKeyboardRelease(ev)) {
                    if (pressed) {
                        screen.notifyFocus(false)
                        focusManager.clearFocus()
                    }
                    return@onPreviewKeyEvent true
                }
                // Modifier state is synced before the key itself, so the server sees the key with
                // the current modifiers.
                screen.syncModifiers(localModifiers(ev), remoteModifier(ev.key))
                screen.onLockKeys(readLockKeys(ev))
                // Keys with no remote mapping return false and stay with the local app.
                val remote = remoteKeyEvent(ev.key, ev.utf16CodePoint) ?: return@onPreviewKeyEvent false
                screen.onKey(remote, pressed, remoteModifier(ev.key))
                true
            }
            .focusable()
    }
    // The sprite is drawn only while interactive; in view-only mode a server
    // that has taken over the cursor hides it.
    val spriteVisible = interactive && trackedSprite &&
        (!screen.viewOnly || !screen.capabilities.cursorHandover)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Reading the frame subscribes this draw to new frames.
            screen.frame
            // Only the framebuffer blit is timed; the cursor and stats layers are excluded.
            val renderStarted = TimeSource.Monotonic.markNow()
            drawFramebuffer(screen)
            screen.renderStats.drawTime(renderStarted.elapsedNow().inWholeNanoseconds)
        }
        if (spriteVisible) {
            Canvas(Modifier.fillMaxSize()) {
                val sprite = screen.cursor ?: return@Canvas
                val warped = screen.serverPointer
                // A server-announced position takes precedence. Without one, the local pointer is
                // followed only when input is sent.
                if (warped != null) {
                    drawCursorAtCell(screen, sprite, warped)
                } else if (!screen.viewOnly) {
                    pointerPos.value?.let { drawCursor(screen, sprite, it) }
                }
            }
        }
        // The overlay sits above both canvases in the Box.
        if (screen.showStats) RemoteStatsOverlay(screen, Modifier.align(Alignment.TopStart))
    }

    if (interactive) {
        // Keyboard claiming and clipboard sharing run only in interactive mode.
        ClaimKeyboard(focus, screen, hasFocus)
        VncClipboardBridge(screen)
    }
}

/**
 * Shares text between the platform clipboard and the RFB server's Cut Text.
 * Local text is read once per screen/clipboard and sent to the server; server
 * text is written to the local clipboard whenever it changes. Clipboard
 * failures are ignored.
 */
@Composable
internal fun VncClipboardBridge(
    screen: RemoteDesktopScreenState,
    clipboard: SystemClipboard = rememberSystemClipboard(),
) {
    LaunchedEffect(screen, clipboard) {
        // Cancellation is rethrown so the effect still stops when the screen or clipboard changes.
        // Any other read failure counts as no text.
        val text = try {
            clipboard.read()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        if (text != null) screen.onLocalClipboard(text)
    }
    // Reading serverClipboard here keys the effect, so it reruns each time the server text
    // changes.
    val serverText = screen.serverClipboard
    LaunchedEffect(serverText, clipboard) {
        // A null server text leaves the local clipboard untouched.
        val text = screen.serverClipboard ?: return@LaunchedEffect
        try {
            clipboard.write(text)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Clipboard access is best-effort.
        }
    }
}

/** Blits the decoded framebuffer image into the canvas at the fitted geometry. */
internal fun DrawScope.drawFramebuffer(screen: RemoteDesktopScreenState) {
    val image = screen.imageBitmap
    val fit = fitGeometry(
        size.width,
        size.height,
        image.width,
        image.height,
        screen.userScale,
        screen.userOffset.x,
        screen.userOffset.y,
    )
    // A non-positive scale leaves nothing to draw, so drawImage is skipped.
    if (fit.scale <= 0f) return
    drawImage(
        image = image,
        dstOffset = IntOffset(fit.offsetX.toInt(), fit.offsetY.toInt()),
        dstSize = IntSize(fit.dstWidth, fit.dstHeight),
        filterQuality = framebufferFilterQuality(fit.scale),
    )
}

/** Draws [sprite] with its hotspot under [pointerPos] (a canvas offset). */
internal fun DrawScope.drawCursor(
    screen: RemoteDesktopScreenState,
    sprite: VncCursorImage,
    pointerPos: Offset,
) {
    val fit = cursorGeometry(screen) ?: return
    // No sprite is drawn when cursorTopLeft yields no position.
    val at = cursorTopLeft(fit, pointerPos.x, pointerPos.y, sprite.hotspotX, sprite.hotspotY) ?: return
    drawCursorSprite(sprite, at, fit.scale)
}

/** Draws [sprite] with its hotspot at the server-announced desktop position [cell]. */
internal fun DrawScope.drawCursorAtCell(
    screen: RemoteDesktopScreenState,
    sprite: VncCursorImage,
    cell: IntOffset,
) {
    val fit = cursorGeometry(screen) ?: return
    // The sprite is placed in desktop cells, then mapped to the canvas. For example, offsetX 10,
    // cell.x 100, hotspotX 4 and scale 0.5 give 10 + 96 × 0.5 = 58.
    val at = Offset(
        fit.offsetX + (cell.x - sprite.hotspotX) * fit.scale,
        fit.offsetY + (cell.y - sprite.hotspotY) * fit.scale,
    )
    drawCursorSprite(sprite, at, fit.scale)
}

/** The fitted desktop geometry for cursor placement, or null when nothing is visible. */
private fun DrawScope.cursorGeometry(screen: RemoteDesktopScreenState): FitGeometry? =
    fitGeometry(
        size.width,
        size.height,
        screen.desktopSize.width,
        screen.desktopSize.height,
        screen.userScale,
        screen.userOffset.x,
        screen.userOffset.y,
    ).takeIf { it.scale > 0f }

/** Stamps the cursor sprite at [at], scaled by [scale]; the optional inversion
 *  bitmap is drawn on top with a difference blend. */
internal fun DrawScope.drawCursorSprite(
    sprite: VncCursorImage,
    at: Offset,
    scale: Float,
) {
    // Both layers share one rounded rectangle, so the inversion mask lines up exactly with the
    // sprite. A 32-pixel-wide sprite at scale 1.5 spans 48 pixels.
    val dstOffset = IntOffset(at.x.roundToInt(), at.y.roundToInt())
    val dstSize = IntSize((sprite.width * scale).roundToInt(), (sprite.height * scale).roundToInt())
    drawImage(
        image = sprite.bitmap,
        dstOffset = dstOffset,
        dstSize = dstSize,
        filterQuality = framebufferFilterQuality(scale),
    )
    // The difference blend inverts the pixels already drawn beneath the mask.
    sprite.invertBitmap?.let { inverter ->
        drawImage(
            image = inverter,
            dstOffset = dstOffset,
            dstSize = dstSize,
            blendMode = BlendMode.Difference,
            filterQuality = framebufferFilterQuality(scale),
        )
    }
}

/** The RFB button mask (bit 0 = primary) for the pressed pointer buttons. */
internal fun buttonsOf(buttons: PointerButtons): Int {
    // RFB numbers buttons as left=1, middle=2, right=4. Compose calls the middle button tertiary
    // and the right button secondary, hence the swapped order. Primary plus secondary gives 5.
    var mask = 0
    if (buttons.isPrimaryPressed) mask = mask or VncButton.LEFT
    if (buttons.isTertiaryPressed) mask = mask or VncButton.MIDDLE
    if (buttons.isSecondaryPressed) mask = mask or VncButton.RIGHT
    // Back and forward go to bits 7 and 8 (RFB's 8-bit mask drops forward; RDP has both). Bits 3
    // to 6 are the wheel, set by the pointer loop.
    if (buttons.isBackPressed) mask = mask or VncButton.BACK
    if (buttons.isForwardPressed) mask = mask or VncButton.FORWARD
    return mask
}

/** Ctrl+Alt+Shift+K hands the keyboard back to the local app. */
internal fun isKeyboardRelease(event: KeyEvent): Boolean = event.isCtrlPressed &&
    event.isAltPressed &&
    event.isShiftPressed &&
    event.key == Key.K

/** Physical Ctrl/Alt/Shift state captured at each key event. */
internal fun localModifiers(event: KeyEvent): RemoteModifiers = RemoteModifiers(
    ctrl = event.isCtrlPressed,
    alt = event.isAltPressed,
    shift = event.isShiftPressed,
)

internal fun localModifiers(modifiers: PointerKeyboardModifiers): RemoteModifiers = RemoteModifiers(
    ctrl = modifiers.isCtrlPressed,
    alt = modifiers.isAltPressed,
    shift = modifiers.isShiftPressed,
)
