package app.garrinor.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The label text of the field currently being built by a [FormField], for an
 * input's TalkBack name. Null outside a [FormField].
 */
val LocalFieldLabel: ProvidableCompositionLocal<String?> = compositionLocalOf<String?> { null }

/**
 * The one field shell: a [FieldLabel] (uppercased unless [uppercase] is false)
 * above the label-less [field], and -- so TalkBack names the field -- the same
 * [label] composed as [LocalFieldLabel] for the input's raw text to pick up via
 * [fieldName]. [label] is the literal field name -- callers pass the source
 * string, never a pre-built composite.
 */
@Composable
fun FormField(
    label: String,
    top: Dp = 12.dp,
    bottom: Dp = 5.dp,
    uppercase: Boolean = true,
    field: @Composable () -> Unit,
) {
    // The visible label may be uppercased, but the raw label is what gets provided below, so
    // screen readers get the literal field name, not the shouted form.
    FieldLabel(if (uppercase) labelUppercase(label) else label, top, bottom)
    // Only the field content sees the label in scope; the FieldLabel above sits outside the
    // provider, so it never names itself through fieldName.
    CompositionLocalProvider(LocalFieldLabel provides label) { field() }
}

/**
 * Give the field raw text nothing states -- a value-only input (`""`
 * placeholder), which no on-field text can self-describe to a screen reader --
 * its name from the enclosing [FormField] label, so TalkBack says what the
 * value is for ("Host, edge.prod") rather than just the value. Self-naming
 * inputs show their own text instead, so they skip this; a bare input outside
 * any [FormField] (no label in scope, no [fallback]) is left untouched.
 *
 * The label is passed as a literal source string, never a pre-uppercased
 * composite.
 */
@Composable
fun Modifier.fieldName(fallback: String? = null): Modifier {
    // A label in scope always wins; the fallback applies only outside a FormField.
    val label = LocalFieldLabel.current ?: fallback
    // With no name at all, the modifier comes back unchanged and no semantics are added.
    return if (label == null) this else semantics { contentDescription = label }
}

/**
 * Like [fieldName], for a field whose raw text carries its own content (a
 * value) as well as the [value] a screen reader names it for: the spoken name
 * becomes "label, value" when the label is in scope ("Port, 22"), and the value
 * alone outside a [FormField] -- overriding the self-name [fieldName] would
 * otherwise set, since a `contentDescription` replaces the node's merged name.
 */
@Composable
fun Modifier.fieldValueName(value: String): Modifier {
    // The value is always spoken; the label is only prefixed when a FormField provides one.
    val label = LocalFieldLabel.current
    return if (label == null) semantics { contentDescription = value }
    else semantics { contentDescription = "$label, $value" }
}
