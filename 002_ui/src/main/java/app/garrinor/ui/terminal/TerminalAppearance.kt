/*
 * Holds the settings that shape terminal text and colour, and the composition locals that carry
 * them to the drawing code. [rememberTerminalFontFamily] turns a [TerminalFont] into a Compose
 * FontFamily holding one regular and one bold cut. Appearance, theme and highlight each have a
 * static local with a default, so a terminal outside any provider still draws. A new provided
 * value recomposes everything below the provider rather than only its readers.
 * [TerminalSessionPrefs] are only read when a session starts, and its scrollback is clamped:
 * 250000 becomes 100000, and -5 becomes 0.
 */
package app.garrinor.ui.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import app.garrinor.shared.terminal.CursorShape
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.hack_bold
import app.garrinor.ui.generated.resources.hack_regular
import app.garrinor.ui.generated.resources.jetbrainsmono_bold
import app.garrinor.ui.generated.resources.jetbrainsmono_regular
import app.garrinor.ui.generated.resources.maplemono_bold
import app.garrinor.ui.generated.resources.maplemono_regular
import org.jetbrains.compose.resources.Font

/** Most lines the emulator keeps above the screen, whatever the setting says. */
private const val MAX_SCROLLBACK = 100_000

/** The monospace faces a terminal can draw in, one per bundled font family. */
enum class TerminalFont { JetBrainsMono, Hack, MapleMono }

/** [font] as a family of its regular and bold cuts; the same instance while [font] stays. */
@Composable
fun rememberTerminalFontFamily(font: TerminalFont): FontFamily {
    // The regular cut for each family. Font from Compose resources is a composable call, which is
    // why the lookup happens inside this composable. Each when covers every entry without an else,
    // so a new [TerminalFont] needs a line in both.
    val regular = when (font) {
        TerminalFont.JetBrainsMono -> Font(Res.font.jetbrainsmono_regular, FontWeight.Normal)
        TerminalFont.Hack -> Font(Res.font.hack_regular, FontWeight.Normal)
        TerminalFont.MapleMono -> Font(Res.font.maplemono_regular, FontWeight.Normal)
    }
    // Registering the bold cut under FontWeight.Bold lets bold text styles pick this file. Both
    // Font values also key the remember below, so the family is rebuilt only when a cut changes.
    val bold = when (font) {
        TerminalFont.JetBrainsMono -> Font(Res.font.jetbrainsmono_bold, FontWeight.Bold)
        TerminalFont.Hack -> Font(Res.font.hack_bold, FontWeight.Bold)
        TerminalFont.MapleMono -> Font(Res.font.maplemono_bold, FontWeight.Bold)
    }
    // Kept, so text styles built from it (and the caches keyed on them) survive recomposition.
    return remember(regular, bold) { FontFamily(regular, bold) }
}

/**
 * How terminal text is set: the [font], its size, the line height as a multiple of the size and
 * the extra space between letters.
 */
@Immutable
data class TerminalAppearance(
    val font: TerminalFont = TerminalFont.JetBrainsMono,
    val fontSizeSp: Float = 14f,
    val lineHeight: Float = 1.2f,
    val letterSpacingSp: Float = 0f,
)

/** The appearance the shells provide from the settings; the defaults without a provider. */
val LocalTerminalAppearance = staticCompositionLocalOf { TerminalAppearance() }

/** The colours of the terminal surface; [ansi] holds the 16 ANSI colours, normal then bright. */
@Immutable
data class TerminalTheme(
    val foreground: Color,
    val background: Color,
    val cursor: Color,
    val cursorText: Color,
    val selection: Color,
    val searchMatch: Color,
    val searchCurrentMatch: Color,
    val ansi: List<Color>,
)

/** The terminal theme in use; Night Sea without a provider. */
val LocalTerminalTheme = staticCompositionLocalOf { TerminalThemes.fromId(TerminalThemes.DEFAULT_ID) }

/** Which text the terminal colours by meaning: the command being typed, and program output. */
@Immutable
data class TerminalHighlight(val commandLine: Boolean, val output: Boolean)

/** The highlighting the settings ask for; none without a provider. */
val LocalTerminalHighlight = staticCompositionLocalOf { TerminalHighlight(commandLine = false, output = false) }

/** The cursor a session starts with until the program sets its own (DECSCUSR). */
@Immutable
data class TerminalCursorStyle(val shape: CursorShape = CursorShape.Block, val blink: Boolean = true)

/** The settings a new terminal session starts with. */
@Immutable
data class TerminalSessionPrefs(
    val scrollback: Int,
    val cursorStyle: TerminalCursorStyle = TerminalCursorStyle(),
    val allowServerClipboardWrite: Boolean = false,
) {
    /** The scrollback the emulator gets: [scrollback] kept within 0 and a memory-safe ceiling. */
    val effectiveScrollback: Int get() = scrollback.coerceIn(0, MAX_SCROLLBACK)
}
