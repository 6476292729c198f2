/*
 * Defines two composable icon values, each drawing one named symbol, bolt or radar, at 16 sp in
 * the theme's bright cyan.
 */
package app.garrinor.ui.tunnel

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.Sym
import app.garrinor.ui.theme.Garrinor

val TunnelBoltIcon: @Composable () -> Unit = {
        Sym("bolt", size = 16.sp, color = Garrinor.colors.cyanBright)
    }

val TunnelRadarIcon: @Composable () -> Unit = {
        Sym("radar", size = 16.sp, color = Garrinor.colors.cyanBright)
    }
