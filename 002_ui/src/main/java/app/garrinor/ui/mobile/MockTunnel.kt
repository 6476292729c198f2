/*
 * Defines a tunnel's display fields and draws them as a phone row with a switch, a
 * source-to-destination line, and edit and delete buttons. MobileTunnelRow holds no state: the
 * switch reads tunnel.on, and every action goes back through the onToggle, onEdit and onDelete
 * callbacks. The row changes only when the caller passes a new MockTunnel.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.IconBtn
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Toggle
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ports_delete
import app.garrinor.ui.generated.resources.ports_edit
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * Every field except destDim and on is text shown as given; destDim greys the destination and on
 * sets the switch.
 */
internal data class MockTunnel(
    val type: String,
    val via: String,
    val source: String,
    val arrow: String,
    val dest: String,
    val destDim: Boolean,
    val on: Boolean,
)

/** A tunnel's row on a phone: [name] and its switch, its type and host, source → destination, edit and delete. */
@Composable
internal fun MobileTunnelRow(name: String, tunnel: MockTunnel, onToggle: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, modifier: Modifier) {
    /**
     * Read once so the source and destination use the same monospaced font.
     */
    val mono = LocalFonts.current.mono
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Garrinor.colors.surface).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Txt(name, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // The tunnel's name doubles as the switch's content description, so screen readers
            // announce which tunnel it toggles.
            Toggle(tunnel.on, onToggle, contentDescription = name)
        }
        // Type and via are joined with a middle dot into one dim line, e.g. "Local" and "web" give
        // "Local · web".
        Txt("${tunnel.type} · ${tunnel.via}", color = Garrinor.colors.dim, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Txt(tunnel.source, fontSize = 12.sp, fontFamily = mono)
            Txt(tunnel.arrow, color = Garrinor.colors.faint, fontSize = 12.sp)
            // The destination takes the leftover width, which pushes the two buttons to the row's
            // right end.
            Txt(tunnel.dest, Modifier.weight(1f), color = if (tunnel.destDim) Garrinor.colors.dim else Garrinor.colors.text, fontSize = 12.sp, fontFamily = mono)
            IconBtn("edit", onEdit, tooltip = stringResource(Res.string.ports_edit))
            IconBtn("delete", onDelete, tooltip = stringResource(Res.string.ports_delete))
        }
    }
}
