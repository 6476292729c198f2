/*
 * Compose UI tests of the assistant chat pieces. One renders the error bubble once per fixed theme
 * and measures the text contrast from captured pixels. The other renders the panel and checks that
 * its Clear and Close buttons fire separate callbacks. Both provide LocalFonts, because the design
 * components read their fonts from it.
 */
package app.garrinor.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import app.garrinor.shared.ai.AiRole
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * captureToImage and runComposeUiTest are experimental test APIs.
 */
@OptIn(ExperimentalTestApi::class)
class AiChatUiTest {
    @Test
    fun `the error bubble's text contrasts with its fill in every theme`() = runComposeUiTest {
        // Every theme mode other than SYSTEM is drawn once, so the node index below matches the
        // mode index.
        val modes = ThemeMode.entries - ThemeMode.SYSTEM
        val message = "The API key was refused."
        setContent {
            // The design text components read fonts from LocalFonts, so composing without it would
            // fail.
            CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())) {
                Column {
                    modes.forEach { GarrinorTheme(it) { Box(Modifier.background(Garrinor.colors.panel)) { AiChatError(AiFailure.UNAUTHORIZED) } } }
                }
            }
        }
        // Fonts may load after the first frame; the wait holds until one message node exists per
        // theme.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(message).fetchSemanticsNodes().size == modes.size }
        modes.forEachIndexed { i, mode ->
            // The text's box holds only glyphs on the fill, which is its most common colour.
            val pixels = onAllNodesWithText(message)[i].captureToImage().toPixelMap()
            // Each pixel is reduced to its relative luminance, between 0 and 1.
            val all = (0 until pixels.width).flatMap { x -> (0 until pixels.height).map { y -> pixels[x, y].luminance() } }
            val fill = all.groupingBy { it }.eachCount().maxBy { it.value }.key
            // The ratio (lighter + 0.05) / (darker + 0.05) is the WCAG contrast formula. Taking
            // the maximum means the strongest glyph pixel decides, so fill 0.05 against glyph 0.6
            // gives 0.65 / 0.10 = 6.5, which passes the 4.5 needed for normal text.
            val contrast = all.maxOf { (maxOf(it, fill) + 0.05f) / (minOf(it, fill) + 0.05f) }
            assertTrue(contrast >= 4.5f, "$mode: contrast $contrast")
        }
    }

    @Test
    fun `the panel's header keeps Clear and Close apart, each doing its own`() = runComposeUiTest {
        var cleared = 0
        var closed = 0
        setContent {
            CompositionLocalProvider(LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())) {
                GarrinorTheme(ThemeMode.NIGHT_SEA) {
                    // One user turn, no streaming text or error, and the remaining positional
                    // flags and callbacks. Only onClear and onClose count anything.
                    AssistantPanelContent(
                        listOf(AiTurn(AiRole.USER, "hi")), null, null, true, false, "", {}, { cleared++ },
                        AssistantCommandActions({}, { _, _ -> }, {}, true), Modifier.size(380.dp, 500.dp), onClose = { closed++ },
                    )
                }
            }
        }
        onNodeWithContentDescription("Clear").performClick()
        onNodeWithContentDescription("Close").performClick()
        // Each button fired its own callback exactly once, and neither fired the other's.
        assertEquals(1 to 1, cleared to closed)
    }
}
