package app.garrinor.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Color access: `Garrinor.colors.*`.
 */
object Garrinor {
    /** Active palette — from the [GarrinorTheme] provider above. */
    val colors: GarrinorColors
        /**
         * Throws unless a GarrinorTheme above provides LocalGarrinorColors.
         */
        @Composable @ReadOnlyComposable get() = LocalGarrinorColors.current
}
