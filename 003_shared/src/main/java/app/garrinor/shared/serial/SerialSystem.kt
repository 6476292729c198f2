/*
 * Lists and opens the machine's serial ports with jSerialComm. open sets up and opens a port
 * inside openInterruptible and hands its streams to StreamShellChannel, whose close releases the
 * port. Any failure to find or open the port becomes a SerialOpenException carrying its problem.
 */
package app.garrinor.shared.serial

import app.garrinor.shared.ssh.ShellChannel
import app.garrinor.shared.ssh.StreamShellChannel
import app.garrinor.shared.ssh.openInterruptible
import com.fazecast.jSerialComm.SerialPort
import com.fazecast.jSerialComm.SerialPortInvalidPortException
import java.io.IOException

/** A serial device of this machine: its [path] (`/dev/ttyUSB0`, `COM3`) and what it is. */
data class SerialPortInfo(val path: String, val description: String)

/** Why a serial device could not be opened. */
enum class SerialProblem { NOT_FOUND, PERMISSION_DENIED, BUSY, OPEN_FAILED }

/**
 * The message ends with the detail in brackets when there is one, as in serial port: BUSY (error
 * 16).
 */
class SerialOpenException(val problem: SerialProblem, val detail: String?) :
    IOException("serial port: $problem${detail?.let { " ($it)" }.orEmpty()}")

/** The machine's serial ports. */
object SerialSystem {
    fun listPorts(): List<SerialPortInfo> =
        SerialPort.getCommPorts().map { SerialPortInfo(it.systemPortPath, it.portDescription) }

    /** Opens [path] at [baud], 8N1, as a terminal stream. */
    suspend fun open(path: String, baud: Int): ShellChannel = openInterruptible({ it.close() }) {
        val port = try {
            SerialPort.getCommPort(path)
        } catch (e: SerialPortInvalidPortException) {
            throw SerialOpenException(SerialProblem.NOT_FOUND, e.message)
        }
        port.setComPortParameters(baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
        // Semi-blocking with a 0 timeout makes a read wait until at least one byte arrives, then
        // return what is there.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0)
        if (!port.openPort()) {
            // jSerialComm reports the system's errno.
            val problem = when (port.lastErrorCode) {
                // Only the three errno values named by the constants below get their own problem;
                // any other code is OPEN_FAILED.
                ENOENT -> SerialProblem.NOT_FOUND
                EACCES -> SerialProblem.PERMISSION_DENIED
                EBUSY -> SerialProblem.BUSY
                else -> SerialProblem.OPEN_FAILED
            }
            throw SerialOpenException(problem, "error ${port.lastErrorCode}")
        }
        StreamShellChannel(port.inputStream, port.outputStream, onClose = { port.closePort() })
    }

    private const val ENOENT = 2
    private const val EACCES = 13
    private const val EBUSY = 16
}
