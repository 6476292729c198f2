/*
 * Picks the app's colour palette and hands it to every composable inside the theme. ThemeMode maps
 * each saved mode to a palette factory. SYSTEM is resolved to a dark or light palette from the OS
 * setting. systemInDarkTheme follows that setting only while SYSTEM is chosen. GarrinorTheme joins
 * the two pieces: it builds the palette again only when the mode or the OS setting changes, and
 * provides it together with the context menu style.
 */
package app.garrinor.ui.theme

import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.garrinor.ui.design.GarrinorContextMenu
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app palette choice: [SYSTEM] follows the OS light/dark setting (Night Sea when dark,
 * Daybreak when light); every other mode pins one of the nine palettes. [id] is the stable string
 * form, shared with the terminal theme of the same name.
 */
enum class ThemeMode(val id: String, private val palette: (() -> GarrinorColors)?) {
    /**
     * SYSTEM has no palette of its own. colors reaches a palette only through resolve, which never
     * returns SYSTEM, so this null is never invoked.
     */
    SYSTEM("system", null),
    NIGHT_SEA("night-sea", ::nightSeaColors),
    DAYBREAK("daybreak", ::daybreakColors),
    BLACKWATER("blackwater", ::blackwaterColors),
    TOKYO_NIGHT("tokyo-night", ::tokyoNightColors),
    TOKYO_DAY("tokyo-day", ::tokyoDayColors),
    CATPPUCCIN_MOCHA("catppuccin-mocha", ::catppuccinMochaColors),
    GRUVBOX_DARK("gruvbox-dark", ::gruvboxDarkColors),
    DRACULA("dracula", ::draculaColors),
    SOLARIZED_LIGHT("solarized-light", ::solarizedLightColors);

    /** The pinned mode this one stands for: itself, or for [SYSTEM] the palette of [systemDark]. */
    fun resolve(systemDark: Boolean): ThemeMode = when {
        // Pinned modes stand for themselves. For SYSTEM with systemDark true the result is
        // NIGHT_SEA, and its id "night-sea" is also what terminalThemeId returns.
        this != SYSTEM -> this
        systemDark -> NIGHT_SEA
        else -> DAYBREAK
    }

    /** A fresh palette of this mode, [SYSTEM] resolved through [systemDark]. */
    fun colors(systemDark: Boolean): GarrinorColors = resolve(systemDark).palette!!.invoke()
}

/**
 * The terminal theme id that goes with the app theme [mode]: the id of the palette the app shows,
 * so the terminal follows the app's light or dark look.
 */
fun terminalThemeId(mode: ThemeMode, systemDark: Boolean): String = mode.resolve(systemDark).id

/**
 * Whether the OS is in dark mode, followed live through [SystemDarkMonitor.INSTANCE] while
 * [enabled]. When not enabled nothing is asked and the last known value (dark at first) stays.
 */
@Composable
fun systemInDarkTheme(enabled: Boolean): Boolean {
    // Starts as dark, so any frames drawn before the OS answers use the dark palette.
    val dark = remember { mutableStateOf(true) }
    DisposableEffect(enabled) {
        // When the OS is not followed there is nothing to subscribe to, and dark keeps its last
        // value.
        if (!enabled) return@DisposableEffect onDispose {}
        val subscription = SystemDarkMonitor.INSTANCE.subscribe { dark.value = it }
        // The subscription closes when enabled changes or the composable leaves, so no further
        // updates reach dropped state.
        onDispose { subscription.close() }
    }
    // The first look may ask the OS and wait for it, so it runs off the UI thread.
    LaunchedEffect(enabled) {
        if (enabled) dark.value = withContext(Dispatchers.IO) { SystemDarkMonitor.INSTANCE.current() }
    }
    return dark.value
}

/**
 * Provides the palette of [mode] as [LocalGarrinorColors] (read through `Garrinor.colors`) and
 * installs the styled context menu text fields and selections open.
 */
@Composable
fun GarrinorTheme(mode: ThemeMode = ThemeMode.SYSTEM, content: @Composable () -> Unit) {
    // Only SYSTEM needs the OS setting, so pinned modes never start the monitor.
    val systemDark = systemInDarkTheme(mode == ThemeMode.SYSTEM)
    // Keyed on both values. Switching between pinned modes, or the OS flipping while SYSTEM is
    // chosen, builds a new palette; any other recomposition reuses the one already built.
    val colors = remember(mode, systemDark) { mode.colors(systemDark) }
    CompositionLocalProvider(
        LocalGarrinorColors provides colors,
        LocalContextMenuRepresentation provides GarrinorContextMenu,
        content = content,
    )
}
