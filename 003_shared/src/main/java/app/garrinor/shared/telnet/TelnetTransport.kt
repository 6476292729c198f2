/*
 * Opens a telnet connection that negotiates terminal type, echo, go-ahead suppression and window
 * size. The client's streams are wrapped in a shell channel whose resize hook sends window-size
 * subnegotiations and whose close disconnects the client.
 */
package app.garrinor.shared.telnet

import app.garrinor.shared.ssh.PtySize
import app.garrinor.shared.ssh.ShellChannel
import app.garrinor.shared.ssh.StreamShellChannel
import app.garrinor.shared.ssh.openInterruptible
import org.apache.commons.net.telnet.EchoOptionHandler
import org.apache.commons.net.telnet.SuppressGAOptionHandler
import org.apache.commons.net.telnet.TelnetClient
import org.apache.commons.net.telnet.TelnetOption
import org.apache.commons.net.telnet.TerminalTypeOptionHandler
import org.apache.commons.net.telnet.WindowSizeOptionHandler

/** Plain-text telnet terminals. */
object TelnetTransport {
    /** Connects to [address]:[port] as an xterm of [size]; the server sees resizes when it asked for them. */
    suspend fun open(address: String, port: Int, size: PtySize): ShellChannel = openInterruptible({ it.close() }) {
        val client = TelnetClient()
        // Handlers are added before connect so they take part in the negotiation from the start;
        // this one accepts sending "xterm-256color" when the server asks for a terminal type.
        client.addOptionHandler(TerminalTypeOptionHandler("xterm-256color", false, false, true, false))
        // Only the server's offer to echo is accepted, so typed text comes back from the remote
        // side.
        client.addOptionHandler(EchoOptionHandler(false, false, false, true))
        client.addOptionHandler(SuppressGAOptionHandler(true, true, true, true))
        // The window size is offered at connect time (initlocal) and accepted when the server
        // requests it.
        client.addOptionHandler(WindowSizeOptionHandler(size.cols, size.rows, true, false, true, false))
        // Milliseconds; set before connect so it applies to this connection.
        client.connectTimeout = 30_000
        client.connect(address, port)
        StreamShellChannel(
            client.inputStream,
            client.outputStream,
            onResize = { s ->
                if (client.getLocalOptionState(TelnetOption.WINDOW_SIZE)) {
                    // Sent only once the server has agreed to the window-size option, each
                    // dimension as a high and a low byte: 300 columns by 50 rows goes out as 1,
                    // 44, 0, 50.
                    client.sendSubnegotiation(
                        intArrayOf(TelnetOption.WINDOW_SIZE, s.cols shr 8, s.cols and 0xff, s.rows shr 8, s.rows and 0xff),
                    )
                }
            },
            onClose = { client.disconnect() },
        )
    }
}
