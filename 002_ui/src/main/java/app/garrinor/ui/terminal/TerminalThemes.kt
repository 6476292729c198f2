/*
 * Holds the terminal colour schemes and hands out one by id. Each entry passes foreground,
 * background, cursor and selection colours, then sixteen ANSI colours, to theme. theme builds the
 * TerminalTheme and derives the translucent selection and search tints from those colours. fromId
 * falls back to DEFAULT_ID for an id with no entry, so a lookup always returns a theme.
 */
package app.garrinor.ui.terminal

import androidx.compose.ui.graphics.Color

/**
 * The built-in terminal themes, one for each app theme mode under the same id, so the terminal
 * follows the app's palette. The app's own palettes (Night Sea, Daybreak, Blackwater) take their
 * colours from the matching chrome palette; the others are the published schemes.
 */
object TerminalThemes {
    /** The id an unknown id falls back to. */
    const val DEFAULT_ID = "night-sea"

    /** The theme for [id], or Night Sea for an id no theme has. */
    fun fromId(id: String): TerminalTheme = byId[id] ?: byId.getValue(DEFAULT_ID)

    /**
     * Built lazily on the first lookup. Every entry gives four named colours and then sixteen ANSI
     * colours, the eight normal ones followed by their eight bright ones. Each colour is written
     * as 0xAARRGGBB, so all of them are fully opaque.
     */
    private val byId: Map<String, TerminalTheme> by lazy {
        mapOf(
            "night-sea" to theme(
                fg = 0xFFC9D6DE, bg = 0xFF050E16, cursor = 0xFF2BBDEE, selection = 0xFF2BBDEE,
                0xFF0E2230, 0xFFE07A5F, 0xFF5DCE9E, 0xFFF2A65A, 0xFF2BBDEE, 0xFFC58AF9, 0xFF34D3C0, 0xFFC9D6DE,
                0xFF5A7080, 0xFFF0907A, 0xFF7FE0B4, 0xFFFFC078, 0xFF5FD1F4, 0xFFD9A8FF, 0xFF7FF0E2, 0xFFE6ECEF,
            ),
            "daybreak" to theme(
                fg = 0xFF0D1E29, bg = 0xFFF3F6F8, cursor = 0xFF0E90BF, selection = 0xFF0E90BF,
                0xFF243B49, 0xFFCE5B3E, 0xFF2C9E71, 0xFFB9761B, 0xFF0E90BF, 0xFF9B4DCA, 0xFF0B7F73, 0xFFC9D4DB,
                0xFF6B7E8D, 0xFFCE3B3B, 0xFF23875F, 0xFFD98E2C, 0xFF14A6DB, 0xFFB565D9, 0xFF12A897, 0xFFFFFFFF,
            ),
            "blackwater" to theme(
                fg = 0xFFC9CDDB, bg = 0xFF141527, cursor = 0xFF20B668, selection = 0xFF20B668,
                0xFF22263A, 0xFFD55B4C, 0xFF35C97F, 0xFFD9A23F, 0xFF5B8DEF, 0xFFB07CE8, 0xFF34D3C0, 0xFFC9CDDB,
                0xFF5D6071, 0xFFE77F72, 0xFF2ED07E, 0xFFE8BC5C, 0xFF82A8F5, 0xFFC9A0F0, 0xFF7FF0E2, 0xFFE9EAF1,
            ),
            "tokyo-night" to theme(
                fg = 0xFFC0CAF5, bg = 0xFF1A1B26, cursor = 0xFFC0CAF5, selection = 0xFF7AA2F7,
                0xFF15161E, 0xFFF7768E, 0xFF9ECE6A, 0xFFE0AF68, 0xFF7AA2F7, 0xFFBB9AF7, 0xFF7DCFFF, 0xFFA9B1D6,
                0xFF414868, 0xFFF7768E, 0xFF9ECE6A, 0xFFE0AF68, 0xFF7AA2F7, 0xFFBB9AF7, 0xFF7DCFFF, 0xFFC0CAF5,
            ),
            "tokyo-day" to theme(
                fg = 0xFF3760BF, bg = 0xFFE1E2E7, cursor = 0xFF3760BF, selection = 0xFF2E7DE9,
                0xFFE9E9ED, 0xFFF52A65, 0xFF587539, 0xFF8C6C3E, 0xFF2E7DE9, 0xFF9854F1, 0xFF007197, 0xFF6172B0,
                0xFFA1A6C5, 0xFFF52A65, 0xFF587539, 0xFF8C6C3E, 0xFF2E7DE9, 0xFF9854F1, 0xFF007197, 0xFF3760BF,
            ),
            "catppuccin-mocha" to theme(
                fg = 0xFFCDD6F4, bg = 0xFF1E1E2E, cursor = 0xFFF5E0DC, selection = 0xFF9399B2,
                0xFF45475A, 0xFFF38BA8, 0xFFA6E3A1, 0xFFF9E2AF, 0xFF89B4FA, 0xFFF5C2E7, 0xFF94E2D5, 0xFFBAC2DE,
                0xFF585B70, 0xFFF38BA8, 0xFFA6E3A1, 0xFFF9E2AF, 0xFF89B4FA, 0xFFF5C2E7, 0xFF94E2D5, 0xFFA6ADC8,
            ),
            "gruvbox-dark" to theme(
                fg = 0xFFEBDBB2, bg = 0xFF282828, cursor = 0xFFEBDBB2, selection = 0xFFA89984,
                0xFF282828, 0xFFCC241D, 0xFF98971A, 0xFFD79921, 0xFF458588, 0xFFB16286, 0xFF689D6A, 0xFFA89984,
                0xFF928374, 0xFFFB4934, 0xFFB8BB26, 0xFFFABD2F, 0xFF83A598, 0xFFD3869B, 0xFF8EC07C, 0xFFEBDBB2,
            ),
            "dracula" to theme(
                fg = 0xFFF8F8F2, bg = 0xFF282A36, cursor = 0xFFF8F8F2, selection = 0xFF6272A4,
                0xFF21222C, 0xFFFF5555, 0xFF50FA7B, 0xFFF1FA8C, 0xFFBD93F9, 0xFFFF79C6, 0xFF8BE9FD, 0xFFF8F8F2,
                0xFF6272A4, 0xFFFF6E6E, 0xFF69FF94, 0xFFFFFFA5, 0xFFD6ACFF, 0xFFFF92DF, 0xFFA4FFFF, 0xFFFFFFFF,
            ),
            "solarized-light" to theme(
                fg = 0xFF657B83, bg = 0xFFFDF6E3, cursor = 0xFF586E75, selection = 0xFF93A1A1,
                0xFF073642, 0xFFDC322F, 0xFF859900, 0xFFB58900, 0xFF268BD2, 0xFFD33682, 0xFF2AA198, 0xFFEEE8D5,
                0xFF002B36, 0xFFCB4B16, 0xFF586E75, 0xFF657B83, 0xFF839496, 0xFF6C71C4, 0xFF93A1A1, 0xFFFDF6E3,
            ),
        )
    }

    /**
     * A theme from ARGB values. The selection tint is [selection] made translucent so text stays
     * readable under it; search hits are tinted with the ANSI yellow, the current one more strongly.
     */
    private fun theme(fg: Long, bg: Long, cursor: Long, selection: Long, vararg ansi: Long): TerminalTheme {
        // The search tints read index 3, so every theme must pass at least four ANSI colours; all
        // entries above pass sixteen.
        val colors = ansi.map { Color(it) }
        // Text under the cursor is drawn in the background colour, so a block cursor shows its
        // character inverted. Selection sits at 0.3 alpha, and the current search hit at 0.7,
        // twice the 0.35 used for the other hits.
        return TerminalTheme(
            foreground = Color(fg),
            background = Color(bg),
            cursor = Color(cursor),
            cursorText = Color(bg),
            selection = Color(selection).copy(alpha = 0.3f),
            searchMatch = colors[3].copy(alpha = 0.35f),
            searchCurrentMatch = colors[3].copy(alpha = 0.7f),
            ansi = colors,
        )
    }
}
