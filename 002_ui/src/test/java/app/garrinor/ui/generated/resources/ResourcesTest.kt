/*
 * Checks that generated Compose resources load: a formatted string with its argument filled in, a
 * bundled font that is actually used to draw text, and the app icon image.
 */
package app.garrinor.ui.generated.resources

import androidx.compose.foundation.Image
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@OptIn(ExperimentalTestApi::class)
class ResourcesTest {
    @Test
    fun stringResourceShowsTheTextWithItsArgument() = runComposeUiTest {
        var shown = ""
        setContent {
            // The argument must be substituted: the result contains it, keeps no % placeholder,
            // and is not just the key name.
            shown = stringResource(Res.string.conn_duplicate_name, "web-01")
            BasicText(shown)
        }
        onNodeWithText(shown).assertExists()
        assertTrue("web-01" in shown && "%" !in shown && shown != "conn_duplicate_name", shown)
    }

    @Test
    fun textSetInAResourceFontRendersWithThatFont() = runComposeUiTest {
        setContent {
            val mono = TextStyle(fontFamily = FontFamily(Font(Res.font.jetbrainsmono_regular)))
            Column {
                BasicText("iiiiii", Modifier.testTag("narrow"), style = mono)
                BasicText("WWWWWW", Modifier.testTag("wide"), style = mono)
            }
        }
        waitForIdle()
        // Monospaced glyphs: both runs are as wide only when the mono font is the one in use.
        val narrow = onNodeWithTag("narrow").fetchSemanticsNode().size.width
        assertTrue(narrow > 0)
        assertEquals(narrow, onNodeWithTag("wide").fetchSemanticsNode().size.width)
    }

    @Test
    fun appIconLoads() = runComposeUiTest {
        // The icon is drawn with a null content description and found by its test tag.
        setContent { Image(painterResource(Res.drawable.garrinor_icon), null, Modifier.testTag("icon")) }
        val pixels = onNodeWithTag("icon").captureToImage().toPixelMap()
        assertTrue(pixels.width > 0)
        // The pixel at the centre of the capture must equal this colour exactly.
        assertEquals(Color(0xFF14B8A6), pixels[pixels.width / 2, pixels.height / 2])
    }
}
