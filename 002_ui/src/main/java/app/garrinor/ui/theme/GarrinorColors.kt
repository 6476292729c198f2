package app.garrinor.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * One app palette: the 40 colours the nine palette functions pass by position.
 *
 * Surfaces run from [bg] to [terminalBg]; the text ramp from [textBright] down to [faint]; then the
 * accents, the brand teals, [white], the two reds ([danger], [dangerSoft]) and the translucent
 * overlays, scrims and shades. The last two are a deep danger ink and a danger banner fill.
 */
@Immutable
data class GarrinorColors(
    val bg: Color,
    val railBg: Color,
    val surface: Color,
    val surface2: Color,
    val surfaceDeep: Color,
    val panel: Color,
    val card: Color,
    val field: Color,
    val terminalBg: Color,
    val textBright: Color,
    val text: Color,
    val textMid: Color,
    val dim: Color,
    val faint: Color,
    val cyan: Color,
    val cyanBright: Color,
    val moss: Color,
    val sunset: Color,
    val amber: Color,
    val amberLight: Color,
    val teal: Color,
    val tealLight: Color,
    val tealDeep: Color,
    val white: Color,
    val danger: Color,
    val cyan08: Color,
    val cyan14: Color,
    val dangerSoft: Color,
    val line: Color,
    val ink: Color,
    val overlaySoft: Color,
    val scrim: Color,
    val modalScrim: Color,
    val shade02: Color,
    val shade15: Color,
    val cyan10: Color,
    val shade075: Color,
    val lineStrong: Color,
    val dangerInk: Color,
    val dangerBg: Color,
)

/**
 * Static: swapping palettes recomposes the whole provided subtree.
 */
val LocalGarrinorColors = staticCompositionLocalOf<GarrinorColors> {
    error("No GarrinorColors provided — wrap the UI in GarrinorTheme { }")
}
