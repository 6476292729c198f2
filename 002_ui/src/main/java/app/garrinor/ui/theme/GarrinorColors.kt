package app.garrinor.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static: swapping palettes recomposes the whole provided subtree.
 */
val LocalGarrinorColors = staticCompositionLocalOf<GarrinorColors> {
    error("No GarrinorColors provided — wrap the UI in GarrinorTheme { }")
}
