package app.garrinor.ui.tunnel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ports_col_host
import app.garrinor.ui.generated.resources.ports_col_listen
import app.garrinor.ui.generated.resources.ports_col_name
import app.garrinor.ui.generated.resources.ports_col_status
import app.garrinor.ui.generated.resources.ports_col_target
import app.garrinor.ui.generated.resources.ports_col_traffic
import app.garrinor.ui.generated.resources.ports_col_type
import org.jetbrains.compose.resources.stringResource

/**
 * Header row of the tunnels tab. Same geometry as the per-row content the table
 * renders below, so the columns line up.
 */
val TunnelHeaderCells: @Composable RowScope.() -> Unit = {
    HeaderCell(stringResource(Res.string.ports_col_name), Modifier.weight(1.0f))
    HeaderCell(stringResource(Res.string.ports_col_type), Modifier.width(TYPE_WIDTH))
    HeaderCell(stringResource(Res.string.ports_col_listen), Modifier.weight(1.1f))
    // Blank slot for the flow arrow glyph, so "local → target" matches the row.
    Box(Modifier.width(ARROW_WIDTH))
    HeaderCell(stringResource(Res.string.ports_col_target), Modifier.weight(1.1f))
    HeaderCell(stringResource(Res.string.ports_col_host), Modifier.width(HOST_WIDTH))
    HeaderCell(stringResource(Res.string.ports_col_traffic), Modifier.width(TRAFFIC_WIDTH), end = true)
    HeaderCell(stringResource(Res.string.ports_col_status), Modifier.width(STATUS_WIDTH))
    Box(Modifier.width(ACTIONS_WIDTH))
}
