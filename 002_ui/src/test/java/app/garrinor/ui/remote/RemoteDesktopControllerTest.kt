/*
 * Tests RemoteDesktopController against a local VNC test server and the RDP session factory, plus
 * the key-mapping helper. Each test opens the controller with a factory lambda, then polls its
 * status or screen from the test thread while the session runs on the shared scope. The screen's
 * image only changes when publishFrame is called, so every image check publishes first. The last
 * test checks the scancodes and keysyms that remoteKeyEvent builds, without any session.
 */
package app.garrinor.ui.remote

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.IntSize
import app.garrinor.shared.host.HostDraft
import app.garrinor.shared.rdp.RdpImageQuality
import app.garrinor.shared.rdp.RdpTransport
import app.garrinor.shared.ssh.ConnectionType
import app.garrinor.shared.ssh.SshTarget
import app.garrinor.shared.vnc.TestVncServer
import app.garrinor.shared.vnc.VncAuth
import app.garrinor.shared.vnc.VncRemoteDesktop
import app.garrinor.shared.vnc.VncTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.fail

class RemoteDesktopControllerTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun tearDown() = scope.cancel()

    /**
     * Polls every 20 ms for up to 5 s and fails the test with the given label when the time runs
     * out.
     */
    private fun await(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * The session is built inside the lambda, so connecting and authenticating happen when the
     * controller runs it, not here.
     */
    private fun openVnc(server: TestVncServer, auth: VncAuth) = RemoteDesktopController(scope).apply {
        open({ VncRemoteDesktop(VncTransport().connect(SshTarget("127.0.0.1", server.port, ""), auth)) })
    }

    @Test
    fun `a wrong password or none is refused`() {
        TestVncServer(password = "secret").use { server ->
            for (auth in listOf(VncAuth.Password("wrong"), VncAuth.None)) {
                val controller = openVnc(server, auth)
                await("a refusal") { controller.status is RemoteDesktopStatus.Failed }
                assertEquals(RemoteFailure.AuthRefused, (controller.status as RemoteDesktopStatus.Failed).reason)
            }
            // Across both tries, the server counts exactly one refused login.
            assertEquals(1, server.refusedLogins)
        }
    }

    @Test
    fun `lower quality switches the pixel format and the image still decodes, and a server that forbids resizing keeps its size`() {
        TestVncServer(password = "secret", allowResize = false).use { server ->
            val controller = openVnc(server, VncAuth.Password("secret"))
            // canResize starts true even though the server forbids resizing. It turns false only
            // after a resize is refused, as the check below shows.
            await("the desktop") { controller.screen?.capabilities?.canResize == true }
            val screen = controller.screen!!
            controller.setQuality(RdpImageQuality.Low)
            // The switch waits for the update in flight; Low is 3-3-2 bits, pure colours survive it.
            server.fill(0, 0, 8, 8, 0xFF0000)
            server.fill(8, 0, 8, 8, 0x0000FF)
            await("the 8-bit frame") {
                // Each poll publishes the latest frame, because the image does not update by
                // itself.
                screen.publishFrame()
                screen.imageBitmap.toPixelMap().let { it[2, 2] == Color.Red && it[10, 2] == Color.Blue }
            }
            // A 200 by 100 viewport asks the server to resize. This server refuses, so canResize
            // drops and the desktop stays at 64 by 48.
            screen.onViewportSize(RemoteViewport(IntSize(200, 100), 1f))
            await("the refusal") { !screen.capabilities.canResize }
            assertEquals(64 to 48, server.width to server.height)
            controller.close()
        }
    }

    @Test
    fun `an RDP host opens through the stand-in with its saved quality and audio, and the image shows a click and a key`() {
        val host = HostDraft(
            null, "lab", "127.0.0.1", 3389, "alice", ConnectionType.RDP,
            vncQuality = RdpImageQuality.High, rdpAudioOutput = true, rdpAudioDeviceId = "Speakers",
        ).toHost("h1")
        // The viewport has no size, so the request falls back to the 640 by 400 passed in. The
        // assertion below shows the scale comes out as 1, not the viewport's 2.
        val request = host.toRdpRequest("pw", RemoteViewport(IntSize.Zero, 2f), "Garrinor", IntSize(640, 400))
        assertEquals(Triple(RdpImageQuality.High, true, "Speakers"), Triple(request.quality, request.audioOutput, request.audioDeviceId))
        assertEquals(Triple(640, 400, 1f), Triple(request.width, request.height, request.scale))

        val controller = RemoteDesktopController(scope)
        // rdpSessionFactory builds the session from the request, and the host's saved quality is
        // passed as well.
        controller.open({ rdpSessionFactory(RdpTransport())(request) }, quality = host.vncQuality)
        await("the stand-in desktop") { controller.screen != null }
        val screen = controller.screen!!
        fun image(): IntArray {
            screen.publishFrame()
            val map = screen.imageBitmap.toPixelMap()
            // Flattens the image row by row into colour hashes. Index i maps to x = i % width, y =
            // i / width, so at width 640 index 641 is (1,1).
            return IntArray(map.width * map.height) { map[it % map.width, it / map.width].hashCode() }
        }
        await("the first frame") { screen.publishFrame(); screen.desktopSize == IntSize(640, 400) }
        // Button mask 1 presses the left button at (300,300), and mask 0 releases it. The mark is
        // then looked for at (305,305).
        screen.onPointer(300, 300, 1)
        screen.onPointer(300, 300, 0)
        await("the click mark") { screen.publishFrame(); screen.imageBitmap.toPixelMap()[305, 305] == Color(0xFFFFC83C) }
        val before = image()
        val home = remoteKeyEvent(Key.MoveHome, 0)!!
        screen.onKey(home, true, null)
        screen.onKey(home, false, null)
        // Any change in the image counts as the key having reached the session.
        await("the key in the image") { !image().contentEquals(before) }
        controller.close()
    }

    @Test
    fun `Home and the character keys map to their scancodes and keysyms`() {
        val home = remoteKeyEvent(Key.MoveHome, 0)!!
        // Home uses scancode 0x47 with the extended flag and keysym 0xFF50.
        assertEquals(Triple(0x47, true, 0xFF50L), Triple(home.scancode, home.extended, home.keySym))
        // Ctrl+C types U+0003; the key still goes as 'c', scancode 0x2E.
        val c = remoteKeyEvent(Key.C, 3)!!
        assertEquals(Triple(0x2E, false, 'c'.code.toLong()), Triple(c.scancode, c.extended, c.keySym))
        // A character beyond Latin-1 takes the Unicode keysym range.
        assertEquals(0x0100_20ACL, remoteKeyEvent(Key.E, 0x20AC)!!.keySym)
        // PrintScreen sends two scancodes, as a sequence.
        assertEquals(2, remoteKeyEvent(Key.PrintScreen, 0)!!.sequence.size)
    }
}
