/*
 * Mounts VncSurface for a live VNC session from a local test server and drives it with Compose
 * test input. The controller connects first, and only its screen is then placed in a themed box
 * with fonts and a substitute clipboard. The test clock only makes frames when asked, and server
 * news comes from other threads. So every check goes through a helper that advances a frame, waits
 * for idle, and polls. The test then checks resize-to-window, raw and CopyRect updates, pointer
 * and key input, wheel buttons, and the clipboard in both directions.
 */
package app.garrinor.ui.remote

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import app.garrinor.shared.rdp.RdpImageQuality
import app.garrinor.shared.ssh.SshTarget
import app.garrinor.shared.vnc.TestVncServer
import app.garrinor.shared.vnc.VncAuth
import app.garrinor.shared.vnc.VncRemoteDesktop
import app.garrinor.shared.vnc.VncTransport
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.terminal.LocalSystemClipboard
import app.garrinor.ui.terminal.SystemClipboard
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import app.garrinor.ui.vnc.VncSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class RemoteDesktopUiTest {
    /**
     * The text is volatile because the session writes it from its own thread while the test thread
     * reads it.
     */
    private class FakeClipboard(@Volatile var text: String?) : SystemClipboard {
        override suspend fun read(): String? = text
        override suspend fun write(text: String) {
            this.text = text
        }
    }

    /** Waits for [check], letting the UI settle each time, as the session's news comes from other threads. */
    private suspend fun ComposeUiTest.awaitIdle(what: String, check: () -> Boolean) {
        // Gives up after 10 s with the given label.
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            // kotlin.check is qualified because the lambda parameter named check hides the
            // standard function.
            kotlin.check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Frames are what publish the image, and the test clock makes them only when asked.
            mainClock.advanceTimeByFrame()
            // With no arguments, this resolves to ComposeUiTest's own awaitIdle, not this helper.
            awaitIdle()
            Thread.sleep(10)
        }
    }

    @Test
    fun `a VNC desktop surface shows, follows the window, and takes clicks, keys, the wheel and the clipboard both ways`() = runComposeUiTest {
        // The server is opened outside a use block, so it is closed by hand at the end.
        val server = TestVncServer(password = "secret")
        val clipboard = FakeClipboard("from here")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val controller = RemoteDesktopController(scope)
        controller.open({
            VncRemoteDesktop(VncTransport().connect(SshTarget("127.0.0.1", server.port, ""), VncAuth.Password("secret")))
        }, quality = RdpImageQuality.High)
        // This waits on the test thread for the session's screen before any content is set,
        // failing with the controller's status after 10 s.
        val connectedBy = System.currentTimeMillis() + 10_000
        while (controller.screen == null) {
            check(System.currentTimeMillis() < connectedBy) { "not connected: ${controller.status}" }
            Thread.sleep(10)
        }
        val screen = controller.screen!!
        setContent {
            GarrinorTheme(ThemeMode.NIGHT_SEA) {
                CompositionLocalProvider(
                    LocalFonts provides DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols()),
                    LocalSystemClipboard provides clipboard,
                ) {
                    // The surface as the view shows it once connected (mounted here after the
                    // connect, as this harness did not recompose the whole view on the change).
                    Box(Modifier.size(420.dp, 320.dp)) { VncSurface(screen) }
                }
            }
        }
        // The substring match lets the description carry more text after "Remote desktop".
        val surface = onNode(hasContentDescription("Remote desktop", substring = true))
        // Resize to window: the server's desktop takes the surface's size, and the image follows.
        awaitIdle("the resize") { server.width != 64 }
        val canvas = surface.fetchSemanticsNode().size
        // The server's desktop must match the surface's size in pixels exactly.
        assertEquals(canvas.width to canvas.height, server.width to server.height)
        fun shown(x: Int, y: Int) = screen.imageBitmap.toPixelMap()[x, y]

        // Raw, then CopyRect.
        server.fill(10, 10, 20, 20, 0xFF8800)
        // Waiting for the new desktop width too makes sure the pixel being read comes from the
        // resized frame.
        awaitIdle("the raw frame") { screen.desktopSize.width == canvas.width && shown(15, 15) == Color(0xFFFF8800) }
        // Copies the 20 by 20 block at (10,10) to (50,10). The source pixel (15,15) therefore
        // shows at (55,15).
        server.copy(10, 10, 50, 10, 20, 20)
        awaitIdle("the copied rect") { shown(55, 15) == Color(0xFFFF8800) }

        // At scale 1 a click lands on the same desktop pixel, where the server marks it.
        surface.performMouseInput { click(Offset(100f, 80f)) }
        // Each pointer record is (x, y, button mask). Mask 1 at (100,80) is the left press, and
        // the server paints that pixel white.
        awaitIdle("the click") { Triple(100, 80, 1) in server.pointer && shown(100, 80) == Color.White }
        surface.performKeyInput {
            pressKey(Key.H)
            pressKey(Key.I)
        }
        awaitIdle("the keys") { server.typed == "hi" }

        // Wheel notches are RFB buttons 5 (down, bit 16) and 4 (up, bit 8), pressed and released.
        surface.performMouseInput { scroll(1f) }
        // The notch must send mask 16, button 5.
        awaitIdle("wheel down") { server.pointer.any { it.third == 16 } }
        surface.performMouseInput { scroll(-1f) }
        awaitIdle("wheel up") { server.pointer.any { it.third == 8 } }

        // The clipboard's starting text reaches the server as cut text without any action from the
        // test.
        awaitIdle("the local clipboard") { "from here" in server.cutTexts }
        server.cutText("from there")
        // The server's text must land both in the local clipboard and on the screen's
        // serverClipboard.
        awaitIdle("the server clipboard") { clipboard.text == "from there" && screen.serverClipboard == "from there" }

        // The controller closes before its scope is cancelled, and the server closes last.
        controller.close()
        scope.cancel()
        server.close()
    }
}
