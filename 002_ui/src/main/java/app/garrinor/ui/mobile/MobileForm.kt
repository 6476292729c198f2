/*
 * Builds two form composables for mobile screens: MobileFormField stacks a small uppercase label
 * over its content, and MobileFormInput draws a bordered, rounded text field. The input keeps its
 * editing state in a field draft from rememberFieldDraft, keyed on the value and the focus,
 * masking and single-line flags. Each composition asks the draft for the TextFieldValue to show.
 * Each edit goes to draft.accept together with the current value and the caller's onValueChange.
 * When masked is true, it overrides keyboardType with a password keyboard and hides the typed
 * characters.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.FieldDraft
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.fieldFocus
import app.garrinor.ui.design.fieldName
import app.garrinor.ui.design.LocalFieldLabel
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberFieldDraft
import app.garrinor.ui.theme.Garrinor

/** Template field block: tiny uppercase faint label over [content]. */
@Composable
fun MobileFormField(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The Column puts the label first and the provided content directly beneath it.
    Column(modifier) {
        // Only the displayed label is uppercased. LocalFieldLabel gets the label in the caller's
        // own case.
        Txt(
            label.uppercase(),
            Modifier.padding(bottom = 6.dp),
            color = Garrinor.colors.faint,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
        )
        // Provide the label to the field content.
        CompositionLocalProvider(LocalFieldLabel provides label, content = content)
    }
}

/** Template input: bordered cell with a drawn placeholder; keystrokes go through a field draft. */
@Composable
fun MobileFormInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    masked: Boolean = false,
    singleLine: Boolean = true,
    mono: Boolean = false,
    background: Color = Garrinor.colors.bg,
    minHeightDp: Int? = null,
    imeAction: ImeAction = ImeAction.Default,
    selectAllOnFocus: Boolean = false,
    onSubmit: (() -> Unit)? = null,
) {
    val fonts = LocalFonts.current
    // The mono flag drives every typographic choice below. For example, mono = true gives
    // fonts.mono at 12.5sp with 17sp lines, and false gives fonts.ui at 15sp with 20sp lines.
    val fontFamily = if (mono) fonts.mono else fonts.ui
    val fontSize = if (mono) 12.5.sp else 15.sp
    val color = Garrinor.colors.text
    // The style is keyed on font, size, colour and mono, so it is rebuilt only when one of them
    // changes. Mono is a key in its own right because it also sets direction and line height.
    val style = remember(fontFamily, fontSize, color, mono) {
        TextStyle(
            color = color,
            fontSize = fontSize,
            fontFamily = fontFamily,
            // Mono values always read left-to-right.
            textDirection = if (mono) TextDirection.Ltr else TextDirection.Unspecified,
            lineHeight = if (mono) 17.sp else 20.sp,
        )
    }
    // Editing state (text and cursor) lives in a field draft.
    val draft = rememberFieldDraft(value, selectAllOnFocus, masked, singleLine)
    // The draft derives the value to display from the caller's current value on every composition,
    // so a value changed from outside is passed to the draft each time.
    val tfv = draft.textFieldValue(value)
    // The placeholder also names the field for semantics.
    BasicTextField(
        value = tfv,
        onValueChange = { draft.accept(it, value, onValueChange) },
        modifier = modifier
            .fillMaxWidth()
            .fieldFocus(draft)
            .fieldName(placeholder),
        textStyle = style,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (masked) KeyboardType.Password else keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = if (onSubmit != null) {
            // Done, Go and Send all call onSubmit, so the action key submits under any of those
            // imeAction choices. Handlers that are left unset keep their default behaviour.
            KeyboardActions(onDone = { onSubmit() }, onGo = { onSubmit() }, onSend = { onSubmit() })
        } else {
            // Without onSubmit, every keyboard action keeps its default handling.
            KeyboardActions.Default
        },
        singleLine = singleLine,
        visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(Garrinor.colors.cyan),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .then(minHeightDp?.let { Modifier.heightIn(min = it.dp) } ?: Modifier)
                    .clip(RoundedCornerShape(11.dp))
                    .background(background)
                    .border(1.dp, Garrinor.colors.cyan14, RoundedCornerShape(11.dp))
                    .padding(horizontal = 14.dp, vertical = 13.dp),
            ) {
                // The test uses the caller's value rather than the draft's text. The Box stacks
                // the placeholder first, so the editable text is drawn over it in the same padded
                // area.
                if (value.isEmpty()) {
                    Txt(
                        placeholder,
                        color = Garrinor.colors.faint,
                        fontSize = fontSize,
                        fontFamily = if (mono) fonts.mono else null,
                    )
                }
                // The inner text field must be placed here, inside the decoration, or no editable
                // text would appear.
                inner()
            }
        },
    )
}
