/*
 * Renders the basic design components in the DAYBREAK theme and checks them in captured pixels. It
 * checks that text, symbol and button draw in their theme colours, that the symbol renders as one
 * icon glyph, and that the button delivers clicks. The palette is captured from inside the
 * composition so expected colours come from the theme actually in use.
 */
package app.garrinor.ui.design

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.sp
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.theme.GarrinorColors
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * captureToImage and runComposeUiTest are experimental test APIs.
 */
@OptIn(ExperimentalTestApi::class)
class DesignKitTest {
    @Test
    fun textSymbolAndButtonDrawInTheThemeColoursAndTheButtonClicks() = runComposeUiTest {
        // Filled in during composition, so it is only read after waitForIdle.
        var colors: GarrinorColors? = null
        var clicks = 0
        setContent {
            GarrinorTheme(ThemeMode.DAYBREAK) {
                colors = Garrinor.colors
                val fonts = DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())
                CompositionLocalProvider(LocalFonts provides fonts) {
                    Column {
                        Txt("Hosts", Modifier.testTag("text"), color = Garrinor.colors.sunset, fontSize = 28.sp)
                        Sym("close", 32.sp, Garrinor.colors.moss, altText = "Close")
                        PrimaryButton("Save", { clicks++ })
                    }
                }
            }
        }
        // The composition must have run before colors is read or pixels are captured.
        waitForIdle()
        val palette = colors!!
        // Pins one DAYBREAK colour, so a change to the palette itself fails here.
        assertEquals(Color(0xFFCE5B3E), palette.sunset)

        assertTrue(onNodeWithTag("text").shows(palette.sunset))
        val symbol = onNodeWithContentDescription("Close")
        assertTrue(symbol.shows(palette.moss))
        // One ligature glyph, about as wide as high; the five letters of "close" would be far wider.
        val box = symbol.fetchSemanticsNode().size
        assertTrue(box.width < box.height * 1.3f, "symbol drawn as text: $box")

        val button = onNodeWithText("Save")
        // The primary button is drawn with the cyan colour.
        assertTrue(button.shows(palette.cyan))
        button.performClick()
        assertEquals(1, clicks)
    }

    /**
     * Passes if any single pixel matches, so anti-aliased edges and background do not matter.
     */
    private fun SemanticsNodeInteraction.shows(color: Color): Boolean {
        val pixels = captureToImage().toPixelMap()
        return (0 until pixels.width).any { x ->
            (0 until pixels.height).any { y -> pixels[x, y].near(color) }
        }
    }

    /**
     * Allows 0.02 per channel on the 0 to 1 scale, about 5 of 255 levels; alpha is ignored.
     */
    private fun Color.near(other: Color) =
        abs(red - other.red) < 0.02f && abs(green - other.green) < 0.02f && abs(blue - other.blue) < 0.02f
}
