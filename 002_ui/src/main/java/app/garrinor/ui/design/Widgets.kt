/*
 * Small widgets of the design: a themed scrollbar, a meter bar, an initials avatar, a notice for
 * clipped text and a hidden input funnel. initialsOf builds avatar letters from the output of
 * untrustedLabel, and InitialsAvatar caches the result per account. ImeFunnelField keeps a private
 * TextFieldValue, passes each committed chunk of keyboard or input-method text to its caller and
 * then empties itself. A surface that draws its own text therefore receives typing as a stream of
 * strings.
 */
package app.garrinor.ui.design

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.design_clipped
import app.garrinor.ui.generated.resources.design_clipped_total
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/** The slim scrollbar of the design, for a column scrolled by [scrollState]. */
@Composable
fun GarrinorVerticalScrollbar(scrollState: ScrollState, modifier: Modifier = Modifier) {
    // hoverDurationMillis sets how long the thumb takes to change from the resting lineStrong
    // colour to dim when hovered.
    VerticalScrollbar(
        rememberScrollbarAdapter(scrollState),
        modifier,
        style = ScrollbarStyle(
            minimalHeight = 16.dp,
            thickness = 4.dp,
            shape = RoundedCornerShape(2.dp),
            hoverDurationMillis = 300,
            unhoverColor = Garrinor.colors.lineStrong,
            hoverColor = Garrinor.colors.dim,
        ),
    )
}

/** A thin progress bar filled to [fraction] (0..1) in [color]. */
@Composable
fun MeterBar(fraction: Float, color: Color, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(2.dp)
    Box(modifier.height(3.dp).clip(shape).background(Garrinor.colors.line)) {
        // The fraction is clamped, so 1.4 draws a full bar and -0.2 an empty one. The outer box's
        // clip also rounds the ends of the fill.
        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).background(color))
    }
}

/** Up to two initials of [account], from the name before any `@`. */
internal fun initialsOf(account: String): String =
    untrustedLabel(account).substringBefore('@')
        .split(Regex("[^\\p{L}\\p{N}]+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.take(1) }
        .uppercase()
        .ifEmpty { "?" }

/** A round badge with the initials of [account] (up to two, from the name before any `@`). */
@Composable
fun InitialsAvatar(account: String, size: Dp) {
    // Recomputed only when account changes. Example: "ab.cd@host" keeps "ab.cd", splits it on runs
    // of non-letters and non-digits into ab and cd, and yields "AC". An account with no letters or
    // digits before any @ yields "?".
    val initials = remember(account) { initialsOf(account) }
    Box(
        Modifier.size(size).clip(CircleShape).background(Garrinor.colors.cyan),
        contentAlignment = Alignment.Center,
    ) {
        // The letters scale with the badge at 40% of its size; for example, a 40dp avatar gets
        // 16sp initials.
        Txt(initials, color = Garrinor.colors.ink, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Says, while [show], that a text is not shown whole, with its full length [total] when known.
 * [truncated] marks text cut short before display (in amber) rather than only clipped on screen.
 */
@Composable
fun ClippedNotice(show: Boolean, total: Int?, modifier: Modifier = Modifier, truncated: Boolean = false) {
    // Nothing is emitted when show is false, so no space is reserved for the notice.
    if (!show) return
    Txt(
        if (total == null) stringResource(Res.string.design_clipped)
        else stringResource(Res.string.design_clipped_total, total),
        modifier,
        color = if (truncated) Garrinor.colors.amber else Garrinor.colors.faint,
        fontSize = 10.5.sp,
    )
}

/**
 * The invisible field that takes the keyboard's and the input method's text for a surface that
 * draws its own (the terminal): each committed piece goes to [onInput] and the field empties again,
 * while text still being composed stays in it. [label] names it for screen readers.
 */
@Composable
fun ImeFunnelField(
    label: String,
    modifier: Modifier,
    keyboardOptions: KeyboardOptions,
    onInput: (String) -> Unit,
) {
    var value by remember { mutableStateOf(TextFieldValue()) }
    BasicTextField(
        value = value,
        onValueChange = { next ->
            if (next.composition == null) {
                // No composition means the text is committed: it is passed on once and the field
                // is reset, so the next input starts from empty. An empty commit only resets the
                // field.
                if (next.text.isNotEmpty()) onInput(next.text)
                value = TextFieldValue()
            } else {
                // While the input method is composing, the field keeps its text and composing
                // range, so the method can go on editing it.
                value = next
            }
        },
        modifier = modifier.size(1.dp).alpha(0f).semantics { contentDescription = label },
        keyboardOptions = keyboardOptions,
        singleLine = true,
    )
}
