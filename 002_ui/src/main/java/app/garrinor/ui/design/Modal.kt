/*
 * Modal layer of the design: a dimmed scrim that handles dismissal, dialog cards built on it, and
 * the form parts that go inside them. Each composed ModalScrim registers through
 * rememberModalPresence. That raises ModalPresence.openCount for as long as the scrim stays in
 * composition and returns a rising token, used as its zIndex so a later modal draws above an
 * earlier one. DialogCard puts a titled card that swallows clicks on the scrim, and NoticeDialog,
 * ConfirmActionDialog and HelpDialog fill it with DialogMessage and DialogActions. A tap, Escape
 * or back all call the same onDismiss the dialog was given.
 */
package app.garrinor.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.shell_cancel
import app.garrinor.ui.nav.PlatformBackHandler
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * How many modals are on screen. Keyboard owners ([ClaimKeyboard]) and global shortcuts stand back
 * while it is above zero.
 */
object ModalPresence {
    /**
     * Backed by Compose state, so composables that read it recompose as modals open and close;
     * only Hold changes it.
     */
    var openCount: Int by mutableIntStateOf(0)
        private set

    /** Tokens rise with each modal, so a later one stacks above an earlier one. */
    private var issued = 0

    internal class Hold : RememberObserver {
        /**
         * Taken at construction, which happens once per remember, so a modal keeps its token for
         * its whole life. Tokens are never reused: after modals holding 1, 2 and 3, the next one
         * gets 4 even if the first has closed.
         */
        val token = ++issued

        /**
         * Compose calls this when the hold enters composition and onForgotten when it leaves, so
         * the count tracks modals actually on screen. An abandoned hold was never counted, so it
         * changes nothing.
         */
        override fun onRemembered() {
            openCount++
        }

        override fun onForgotten() {
            openCount--
        }

        override fun onAbandoned() = Unit
    }
}

/**
 * Counts the caller as an open modal for as long as it is composed; returns its stacking token, to
 * be used as its `zIndex`.
 */
@Composable
fun rememberModalPresence(): Int = remember { ModalPresence.Hold() }.token

/**
 * Swallows taps so they don't fall through to what lies below (a card over its [ModalScrim]).
 */
fun Modifier.consumeClicks(): Modifier = pointerInput(Unit) { detectTapGestures { } }

/**
 * The scrollable body of a modal card: takes what height the card has left, so its header and
 * footer stay in view.
 */
@Composable
fun ColumnScope.modalBody(): Modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())

/**
 * The dimmed backdrop of a modal: counts as an open modal, and a tap on it, Escape or back calls
 * [onDismiss]. [label] names the pane for screen readers.
 */
@Composable
fun ModalScrim(
    onDismiss: () -> Unit,
    label: String? = null,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable BoxScope.() -> Unit,
) {
    // Registering first makes the scrim count as open before its content composes, and the
    // returned token sets the zIndex below.
    val token = rememberModalPresence()
    PlatformBackHandler(onBack = onDismiss)
    // The backdrop takes the keyboard on opening (a field inside may take it next), so Escape reaches it.
    val focus = remember { FocusRequester() }
    // Keyed on the remembered requester, so focus is requested once when the scrim enters
    // composition, not on every recomposition.
    LaunchedEffect(focus) { focus.requestFocus() }
    // The modifier order matters. The zIndex lifts the whole scrim over earlier modals. The tap
    // detector is keyed on onDismiss, so a new lambda restarts it. onKeyEvent returns true only
    // for an Escape key-down and lets other keys pass on. focusRequester comes before focusable,
    // so the request lands on this focus target. paneTitle is set only when a label is given.
    Box(
        Modifier
            .zIndex(token.toFloat())
            .fillMaxSize()
            .background(Garrinor.colors.modalScrim)
            // A tap, not a click: a key that a field inside leaves unhandled (Space, Enter) must not dismiss.
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } }
            .onKeyEvent {
                (it.type == KeyEventType.KeyDown && it.key == Key.Escape).also { esc -> if (esc) onDismiss() }
            }
            .focusRequester(focus)
            .focusable()
            .semantics { label?.let { paneTitle = it } },
        contentAlignment = contentAlignment,
        content = content,
    )
}

/** A titled dialog card centred on a [ModalScrim]; [spacing] stands between its title and parts. */
@Composable
fun DialogCard(
    title: String,
    onDismiss: () -> Unit,
    maxWidth: Dp = 420.dp,
    maxHeight: Dp = Dp.Unspecified,
    spacing: Dp = 0.dp,
    body: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    ModalScrim(onDismiss = onDismiss, label = title) {
        // The outer 20dp padding sits outside the clip, so it keeps the card off the screen edges.
        // widthIn before fillMaxWidth gives the smaller of maxWidth and the available width, and
        // the default Unspecified maxHeight leaves the height unbounded. consumeClicks after the
        // border stops taps on the card from reaching the scrim's dismiss, and the inner 26dp
        // padding spaces the content.
        Column(
            Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .heightIn(max = maxHeight)
                .padding(20.dp)
                .clip(shape)
                .background(Garrinor.colors.surfaceDeep)
                .border(1.dp, Garrinor.colors.cyan14, shape)
                .consumeClicks()
                .padding(26.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
        ) {
            // The title is the card's first child, so spacing also separates it from the first
            // part of body.
            Txt(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
            body()
        }
    }
}

/** The message of a dialog card, under its title. */
@Composable
internal fun DialogMessage(message: String) {
    Txt(
        message,
        Modifier.padding(top = 6.dp),
        color = Garrinor.colors.dim,
        fontSize = 12.5.sp,
        lineHeight = 18.sp,
    )
}

/** The buttons of a dialog card, on one row at its end; a button that doesn't fit goes below. */
@Composable
internal fun DialogActions(content: @Composable () -> Unit) {
    // spacedBy with Alignment.End packs the buttons to the right with 10dp gaps. A row that
    // overflows wraps, with 8dp between rows.
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** Tells the user something; one button, [dismissLabel], closes it. */
@Composable
fun NoticeDialog(title: String, message: String, dismissLabel: String, onDismiss: () -> Unit) {
    DialogCard(title, onDismiss) {
        DialogMessage(message)
        DialogActions { PrimaryButton(dismissLabel, onDismiss) }
    }
}

/** Asks before an action: [confirmLabel] runs [onConfirm], Cancel or dismissal runs [onCancel]. */
@Composable
fun ConfirmActionDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // onCancel also serves as the dismissal, so a scrim tap, Escape or back counts as Cancel.
    DialogCard(title, onCancel) {
        DialogMessage(message)
        DialogActions {
            // Cancel comes first, so the confirming button ends the row at the far end.
            CancelButton(stringResource(Res.string.shell_cancel), onCancel)
            PrimaryButton(confirmLabel, onConfirm)
        }
    }
}

/** A help sheet: [content] scrolls under the title, [closeLabel] closes it. */
@Composable
fun HelpDialog(
    title: String,
    closeLabel: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    DialogCard(title, onDismiss, maxWidth = 520.dp) {
        // modalBody gives the help content the height left over and scrolls it, so the close
        // button stays in view however long the content is.
        Column(modalBody().padding(top = 10.dp), content = content)
        DialogActions { GhostButton(closeLabel, onDismiss) }
    }
}

/** One line of help: [code] as the user would type or see it, explained by [text]. */
@Composable
fun HelpCodeRow(code: String, text: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only the explanation takes the weight, so the code keeps its natural width and the text
        // wraps beside it.
        Txt(
            code,
            Modifier
                .clip(RoundedCornerShape(5.dp))
                .background(Garrinor.colors.bg)
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Garrinor.colors.cyanBright,
            fontSize = 11.5.sp,
            fontFamily = LocalFonts.current.mono,
        )
        Txt(text, Modifier.weight(1f), color = Garrinor.colors.dim, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

/**
 * The text field of modal forms: [placeholder] while empty, an optional [leadingIcon] symbol, at
 * most [maxLength] characters when given, dots for a [KeyboardType.Password]. Named for screen
 * readers by its field label, else by [placeholder].
 */
@Composable
fun ModalTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: String? = null,
    singleLine: Boolean = true,
    maxLength: Int? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    readOnly: Boolean = false,
) {
    // Over-long input is cut, not rejected: with maxLength 4, pasting "abcdef" passes "abcd" to
    // onValueChange. Only the Password keyboard type turns on dot masking. Multi-line fields open
    // at least three lines tall, and readOnly text is dimmed.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(if (maxLength == null) it else it.take(maxLength)) },
        modifier = modifier.fillMaxWidth().fieldName(placeholder),
        readOnly = readOnly,
        textStyle = TextStyle(
            color = if (readOnly) Garrinor.colors.dim else Garrinor.colors.text,
            fontSize = 13.sp,
            fontFamily = LocalFonts.current.ui,
        ),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        cursorBrush = SolidColor(Garrinor.colors.cyan),
        decorationBox = { inner ->
            Row(
                Modifier.fieldFrame().padding(horizontal = 11.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
            ) {
                leadingIcon?.let { Sym(it, 16.sp, Garrinor.colors.faint) }
                Box(Modifier.weight(1f)) {
                    // The placeholder sits under the inner field in the same box and shows only
                    // while value is empty, so the cursor draws over it and it disappears at the
                    // first character.
                    if (value.isEmpty()) Txt(placeholder, color = Garrinor.colors.faint, fontSize = 13.sp)
                    inner()
                }
            }
        },
    )
}

/** The frame of an input field in forms and modals, across the available width. */
@Composable
internal fun Modifier.fieldFrame(): Modifier {
    val shape = RoundedCornerShape(7.dp)
    // fillMaxWidth comes first so the frame spans the width; clip and background then share the
    // 7dp shape with the border.
    return fillMaxWidth().clip(shape).background(Garrinor.colors.bg).border(1.dp, Garrinor.colors.cyan14, shape)
}
