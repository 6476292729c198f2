/*
 * Checks how a terminal cell style becomes colours: indexed colours come from the theme or a
 * per-session palette, the 256-colour cube and grey ramp are computed, truecolor gets full alpha,
 * and inverse swaps foreground and background. It also checks that theme ids each resolve to a
 * distinct theme, with a fallback for unknown ids.
 */
package app.garrinor.ui.terminal

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import app.garrinor.shared.terminal.TermColor
import app.garrinor.shared.terminal.TermStyle
import app.garrinor.ui.theme.ThemeMode
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TerminalColorsTest {
    @Test
    fun `glyph colours resolve the ANSI, cube and truecolor forms and inverse`() {
        val theme = TerminalThemes.fromId("dracula")
        // Resolves only the foreground of a style that sets nothing but fg, so each assertion
        // isolates one colour form.
        fun fg(color: TermColor, palette: Map<Int, Color> = emptyMap()) =
            toGlyphStyle(TermStyle(fg = color), TextStyle(), palette, theme).color
        assertEquals(theme.ansi[1], fg(TermColor.Indexed(1)))
        // An entry in the palette map overrides the theme's ANSI colour for the same index.
        assertEquals(Color.Green, fg(TermColor.Indexed(1), mapOf(1 to Color.Green)))
        // Index 196 is in the 6×6×6 cube: 196 − 16 = 180 = 5·36 + 0·6 + 0, so red is at level 5
        // (255) and green and blue are 0.
        assertEquals(Color(255, 0, 0), fg(TermColor.Indexed(196)))
        // Index 232 is the first step of the grey ramp, 8 + 10·0 = 8 on each channel.
        assertEquals(Color(8, 8, 8), fg(TermColor.Indexed(232)))
        assertEquals(Color(0xFF123456), fg(TermColor.Rgb(0x123456)))
        val inverse = TermStyle(inverse = true)
        // With inverse and no colours set, the glyph takes the theme background and the cell
        // background takes the theme foreground.
        assertEquals(theme.background, toGlyphStyle(inverse, TextStyle(), emptyMap(), theme).color)
        assertEquals(theme.foreground, cellBgColor(inverse, emptyMap(), theme))
        // A default style yields no cell background, so nothing is painted behind the glyph.
        assertNull(cellBgColor(TermStyle.Default, emptyMap(), theme))
    }

    @Test
    fun `every theme mode id names its own theme, and an unknown id gives night-sea`() {
        // SYSTEM is left out because it names no theme of its own.
        val ids = ThemeMode.entries.filter { it != ThemeMode.SYSTEM }.map { it.id }
        // If two ids resolved to the same theme, the set would be smaller than the id list.
        assertEquals(ids.size, ids.map(TerminalThemes::fromId).toSet().size)
        assertEquals(TerminalThemes.fromId("night-sea"), TerminalThemes.fromId("no-such-theme"))
    }
}
