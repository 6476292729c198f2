package app.garrinor.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.zIndex

/**
 * Frames [claimCaret] retries its focus request before giving up.
 */
private const val CARET_FRAMES = 8

/**
 * Drops a stale caret and claims it for [focus] whenever [focus] or
 * [key] changes, and again whenever the window regains focus.
 * The returned modifier raises the prompt by its modal presence token.
 */
@Composable
fun rememberPromptFocus(
    focus: FocusRequester,
    key: Any?,
): Modifier {
    val token = rememberModalPresence()
    val focusManager = LocalFocusManager.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(focus, key) {
        // Forcing the clear drops a caret left on a previous prompt even if its holder would
        // refuse to release it, so the request below is not beaten by a stale owner.
        focusManager.clearFocus(force = true)
        focus.claimCaret()
    }
    LaunchedEffect(focus, key, windowFocused) {
        if (windowFocused) focus.claimCaret()
    }
    return Modifier.zIndex(token.toFloat())
}

private suspend fun FocusRequester.claimCaret() {
    // Frame paced: the request is retried once per frame until it takes.
    repeat(CARET_FRAMES) {
        // Waits a frame before each try, since the requester may not be attached on the first one.
        // After 8 failed frames it gives up without error.
        withFrameNanos {}
        if (requestFocus(FocusDirection.Enter)) return
    }
}

/**
 * Calls [KeyboardClaim.handBack] on every primary press from a mouse
 * pointer, observed at [PointerEventPass.Initial] so children cannot
 * consume it first.
 */
fun Modifier.handsKeyboardBack(enabled: Boolean = true): Modifier =
    if (!enabled) this else pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // At the Initial pass this sees the press before children can consume it.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Press &&
                    event.buttons.isPrimaryPressed &&
                    event.changes.any { it.type == PointerType.Mouse }
                ) {
                    KeyboardClaim.handBack()
                }
            }
        }
    }

/**
 * Keeps [focus]'s caret while [enabled], and reclaims it when the window
 * regains focus, modals open or close, or the keyboard is handed back.
 * Ownership is tracked per [key] from [focused], and is only recorded
 * while the window is focused and no modal is open.
 */
@Composable
fun ClaimKeyboard(
    focus: FocusRequester,
    key: Any?,
    focused: State<Boolean>,
    enabled: Boolean = true,
) {
    val window = LocalWindowInfo.current
    val windowFocused = window.isWindowFocused
    val modality = ModalPresence.openCount
    val handBacks = KeyboardClaim.handBacks
    // Starts true, so a new key is treated as owning the caret before any focus change has been
    // seen.
    val claimed = remember(key) { mutableStateOf(true) }
    // claimKeyboard waits a frame and then re-reads this, so it sees the latest enabled value
    // rather than the one captured when the effect launched.
    val enabledNow = rememberUpdatedState(enabled)
    // Record ownership one frame later, only while nothing else can hold
    // the caret.
    LaunchedEffect(key, focused.value, windowFocused, modality) {
        withFrameNanos {}
        // Reads the live window and modal state after the frame, not the captured keys, which may
        // already be stale.
        if (window.isWindowFocused && ModalPresence.openCount == 0) {
            claimed.value = focused.value
        }
    }
    // A wanted claim retires once it takes; a carried one is retried
    // while this screen owns the caret.
    val claim = remember(key) { PendingClaim() }
    LaunchedEffect(key, enabled, windowFocused, modality, claim.carried) {
        if (claim.wanted(enabled)) {
            if (focus.claimKeyboard(enabledNow, window)) claim.done()
        } else if (claim.carried && claimed.value) {
            if (focus.claimKeyboard(enabledNow, window)) claim.carriedDone()
        }
    }
    // Reclaim on window focus or modal changes; a failed attempt raises
    // the pending claim.
    LaunchedEffect(key, windowFocused, modality) {
        if (claimed.value) {
            if (focus.claimKeyboard(enabledNow, window)) claim.carriedDone()
            else claim.raise()
        }
    }
    // Hand-backs counted when [key] was set.
    val baselineHandBacks = remember(key) { handBacks }
    LaunchedEffect(key, handBacks) {
        if (handBacks != baselineHandBacks && claimed.value) {
            // The keyboard was handed back since [key] was set: reclaim it
            // if this screen owned the caret.
            if (focus.claimKeyboard(enabledNow, window)) claimed.value = true
            else claim.raise()
        }
    }
}

/**
 * One frame-delayed attempt at [FocusRequester.requestFocus], re-checking
 * the gate after the frame. Returns whether focus was taken.
 */
private suspend fun FocusRequester.claimKeyboard(
    enabled: State<Boolean>,
    window: WindowInfo,
): Boolean {
    // The gate is checked again after the frame, because the window or modals may change during
    // it.
    if (!enabled.value || blocked(window)) return false
    withFrameNanos {}
    return enabled.value && !blocked(window) && requestFocus(FocusDirection.Enter)
}

private fun blocked(window: WindowInfo): Boolean =
    !window.isWindowFocused || ModalPresence.openCount > 0

/**
 * Hand-backs of the keyboard: each [handBack] (a mouse press, see [handsKeyboardBack]) lets the
 * screen that owned the caret take it again.
 */
object KeyboardClaim {
    /** How many times the keyboard has been handed back; observed by [ClaimKeyboard]. */
    var handBacks: Int by mutableIntStateOf(0)
        private set

    fun handBack() {
        handBacks++
    }
}
