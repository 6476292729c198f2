/*
 * Tests that a telnet channel shows server output and sends typed input, using a socket server on
 * a free port that handles one connection.
 */
package app.garrinor.shared.telnet

import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.ssh.collectOutput
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlinx.coroutines.runBlocking

class TelnetTransportTest {
    @Test
    fun `telnet carries bytes both ways`() = runBlocking<Unit> {
        ServerSocket(0).use { server ->
            thread(isDaemon = true) {
                server.accept().use { socket ->
                    socket.getOutputStream().write("login: ".toByteArray())
                    // Option requests from the client come first; the typed text follows them.
                    val seen = StringBuilder()
                    // Reads byte by byte until "ping" appears in everything seen so far. End of
                    // stream ends the thread instead.
                    while ("ping" !in seen) seen.append(socket.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: return@thread)
                    socket.getOutputStream().write("pong".toByteArray())
                    // Blocks for one more byte or the close, keeping the socket open until the
                    // client is done.
                    socket.getInputStream().read()
                }
            }
            val channel = TelnetTransport.open("127.0.0.1", server.localPort, PtySize(80, 24))
            val await = collectOutput(channel)
            await("login: ")
            channel.write("ping\r\n".toByteArray())
            await("pong")
            channel.close()
        }
    }
}
