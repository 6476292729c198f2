/*
 * Pairs a known host's display data with the composable that draws it as a phone row.
 * MobileKnownHostRow looks only at the host's status to choose between the normal look and the
 * changed look. It hands deletion back to the caller through onDelete and changes nothing itself.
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
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.known_changed
import app.garrinor.ui.generated.resources.known_remove
import app.garrinor.ui.known.KnownHostStatus
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * A known host as a phone's row shows it: [name], its key line [subtitle] and its [status].
 */
internal data class MockKnownHost(
    val name: String,
    val subtitle: String,
    val status: KnownHostStatus,
)

/** A known host's row on a phone: its status, name and key line, and delete. */
@Composable
internal fun MobileKnownHostRow(host: MockKnownHost, onDelete: () -> Unit, modifier: Modifier) {
    /**
     * Only the Changed status switches the row to its warning look; every other status is drawn
     * alike, with the verified icon in moss.
     */
    val changed = host.status == KnownHostStatus.Changed
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Garrinor.colors.surface).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sym(if (changed) "warning" else "verified_user", 18.sp, if (changed) Garrinor.colors.sunset else Garrinor.colors.moss)
        // Weight 1f lets the text column take the width left between the status icon and the
        // delete button.
        Column(Modifier.weight(1f)) {
            Txt(host.name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Txt(host.subtitle, color = Garrinor.colors.dim, fontSize = 11.5.sp, fontFamily = LocalFonts.current.mono)
            // The extra changed line appears only for Changed hosts, so those rows are one line
            // taller than the rest.
            if (changed) Txt(stringResource(Res.string.known_changed), color = Garrinor.colors.sunset, fontSize = 11.sp)
        }
        // The row keeps no state, so what removal means is left to the caller's onDelete.
        IconBtn("delete", onDelete, tooltip = stringResource(Res.string.known_remove))
    }
}
