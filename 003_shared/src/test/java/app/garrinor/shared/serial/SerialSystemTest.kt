/*
 * Tests opening a serial device at a baud rate and exchanging bytes with it, using a Python
 * pseudo-terminal pair as the far end. Also checks that a device path that does not exist gives
 * the NOT_FOUND problem.
 */
package app.garrinor.shared.serial

import app.garrinor.shared.ssh.collectOutput
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class SerialSystemTest {
    @Test
    fun `a serial line carries bytes, a missing device says so`() = runBlocking<Unit> {
        // The far end of a pseudo-terminal pair answers in upper case.
        val far = ProcessBuilder(
            "python3", "-c",
            """
            import os, pty, tty
            m, s = pty.openpty()
            tty.setraw(s)
            print(os.ttyname(s), flush=True)
            while True:
                os.write(m, os.read(m, 1024).upper())
            """.trimIndent(),
        ).start()
        try {
            // The helper prints the slave side's device name first, so reading that one line also
            // waits until the pair exists.
            val device = far.inputStream.bufferedReader().readLine()
            val channel = SerialSystem.open(device, 115200)
            val await = collectOutput(channel)
            channel.write("ping".toByteArray())
            await("PING")
            channel.close()
        } finally {
            // The echo loop never ends on its own, so the process is killed even when the exchange
            // fails.
            far.destroy()
        }
        val missing = assertFailsWith<SerialOpenException> { SerialSystem.open("/dev/ttyNOSUCH9", 9600) }
        assertEquals(SerialProblem.NOT_FOUND, missing.problem)
    }
}
