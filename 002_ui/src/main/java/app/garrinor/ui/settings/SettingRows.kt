/*
 * Lays out the rows the settings screens are built from: a small heading for each group, and a row
 * with text on the left and a control on the right. The toggle and choice rows are that row with a
 * switch or a dropdown put in the control slot. Callers pass "" as the sub line to get a
 * single-line row.
 */
package app.garrinor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.DropdownField
import app.garrinor.ui.design.FieldLabel
import app.garrinor.ui.design.LocalFieldLabel
import app.garrinor.ui.design.Toggle
import app.garrinor.ui.design.Txt
import app.garrinor.ui.design.labelUppercase
import app.garrinor.ui.theme.Garrinor

/** The small uppercase heading over a group of settings. */
@Composable
internal fun SectionLabel(text: String, padTop: Dp = 18.dp, padBottom: Dp = 6.dp) {
    FieldLabel(labelUppercase(text), padTop, padBottom)
}

/**
 * One setting: [label] and an optional line [sub] under it on the left, its [control] on the right.
 * The control is named [label] for screen readers.
 */
@Composable
internal fun SettingRow(label: String, sub: String, control: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes weight 1f, so it gets whatever width the control leaves and long
        // labels wrap instead of pushing the control out of the row.
        Column(Modifier.weight(1f)) {
            Txt(label, color = Garrinor.colors.text, fontSize = 13.sp)
            // An empty sub draws neither a second line nor its 2dp gap, so passing "" gives a
            // single-line row.
            if (sub.isNotEmpty()) {
                Txt(sub, Modifier.padding(top = 2.dp), color = Garrinor.colors.faint, fontSize = 11.5.sp, lineHeight = 16.sp)
            }
        }
        // The provider sets LocalFieldLabel only for the composables inside control, so each row's
        // control reads its own row's label and never a neighbour's.
        CompositionLocalProvider(LocalFieldLabel provides label) { control() }
    }
}

/** A setting that is on or off; [onToggle] flips it. */
@Composable
internal fun SettingToggleRow(label: String, sub: String, enabled: Boolean, onToggle: () -> Unit) {
    // The same label also goes to Toggle as its contentDescription.
    SettingRow(label, sub) { Toggle(enabled, onToggle, contentDescription = label) }
}

/** A setting picked from [options]. */
@Composable
internal fun <T> SettingChoiceRow(
    label: String,
    sub: String,
    selected: T,
    options: List<T>,
    labelFor: @Composable (T) -> String,
    onSelect: (T) -> Unit,
) {
    // Every dropdown gets the same fixed 210dp width, so the choice controls line up at the right
    // edge whatever their option texts are.
    SettingRow(label, sub) { DropdownField(selected, options, labelFor, onSelect, Modifier.width(210.dp)) }
}
