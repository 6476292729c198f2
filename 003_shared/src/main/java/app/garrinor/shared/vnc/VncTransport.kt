/*
 * Opens an RFB session over TCP. connect runs the blocking handshake on the IO pool under a read
 * timeout, then clears the timeout for the live session. The handshake agrees a version and picks
 * a security type from the server's offer. It answers the DES challenge when a password is used,
 * sends a shared ClientInit, and reads the desktop size and name into a VncConnection. Any failure
 * or cancellation closes the socket.
 */
package app.garrinor.shared.vnc

import app.garrinor.shared.ssh.SshTarget
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Opens VNC (RFB) connections: protocol 3.3, 3.7 or 3.8, with no authentication or the VNC
 * password. The [SshTarget]'s user is not used: RFB has no user names.
 */
class VncTransport(private val connectTimeoutMillis: Int = 30_000) {
    /** Connects to [target] and logs in with [auth]; throws [VncAuthException] when the server refuses it. */
    suspend fun connect(target: SshTarget, auth: VncAuth): VncConnection {
        // Created before connecting so that a cancel during connect can close it.
        val socket = Socket()
        return closingOnCancel(socket) {
            try {
                socket.connect(InetSocketAddress(target.address, target.port), connectTimeoutMillis)
                // The handshake is bounded; a connected session then waits on the server for as long as it lives.
                socket.soTimeout = connectTimeoutMillis
                socket.tcpNoDelay = true
                val connection = handshake(socket, auth)
                socket.soTimeout = 0
                connection
            } catch (e: Throwable) {
                // Closes the socket on any failure, cancellation included, so no half-open socket
                // is left behind.
                socket.close()
                throw e
            }
        }
    }

    private fun handshake(socket: Socket, auth: VncAuth): VncConnection {
        // A 64 KiB read buffer for the bulk of the framebuffer data.
        val input = DataInputStream(socket.getInputStream().buffered(1 shl 16))
        val output = DataOutputStream(socket.getOutputStream().buffered())
        val minor = agreeVersion(input, output)
        val offered = if (minor == 3) {
            // 3.3: the server alone picks the type, 0 being a refusal with its reason.
            val type = input.readInt()
            if (type == 0) throw VncException(readReason(input))
            listOf(type)
        } else {
            // 3.7 and 3.8 send a count, then one byte per offered type.
            val count = input.readUnsignedByte()
            if (count == 0) throw VncException(readReason(input))
            List(count) { input.readUnsignedByte() }
        }
        val type = when {
            // A password is used only when VNC auth is offered; otherwise None wins even when a
            // password was given.
            auth is VncAuth.Password && SECURITY_VNC in offered -> SECURITY_VNC
            SECURITY_NONE in offered -> SECURITY_NONE
            SECURITY_VNC in offered -> throw VncAuthException("The server wants a password")
            else -> throw VncException("No security type in common (the server offers ${offered.joinToString()})")
        }
        // Only 3.7 and later expect the client to echo its choice.
        if (minor != 3) {
            output.writeByte(type)
            output.flush()
        }
        if (type == SECURITY_VNC) {
            val challenge = ByteArray(16)
            input.readFully(challenge)
            // The 16-byte challenge goes back as 16 encrypted bytes.
            output.write(vncAuthResponse((auth as VncAuth.Password).password, challenge))
            output.flush()
        }
        // 3.7 sends no result for None; 3.3 and 3.7 give no reason for a failure.
        if (type == SECURITY_VNC || minor == 8) {
            if (input.readInt() != 0) {
                val reason = if (minor == 8) readReason(input) else "Authentication failed"
                // The failure counts as an auth refusal only when a password was tried.
                throw if (type == SECURITY_VNC) VncAuthException(reason) else VncException(reason)
            }
        }
        // ClientInit: shared, so other viewers of the desktop stay connected.
        output.writeByte(1)
        output.flush()
        val width = input.readUnsignedShort()
        val height = input.readUnsignedShort()
        // Skips the server's 16-byte pixel format; the connection sets its own in readMessages.
        input.skipNBytes(16)
        val name = readString(input)
        return VncConnection(socket, input, output, name, width, height)
    }

    /** Reads the server's version and answers with the highest of 3.3, 3.7 and 3.8 it allows; returns the minor. */
    private fun agreeVersion(input: DataInputStream, output: DataOutputStream): Int {
        val banner = ByteArray(12)
        input.readFully(banner)
        val text = String(banner, Charsets.US_ASCII)
        val match = VERSION.matchEntire(text) ?: throw VncException("Not a VNC server")
        val major = match.groupValues[1].toInt()
        val serverMinor = match.groupValues[2].toInt()
        val minor = when {
            // Any major above 3, or a minor of 8 or more, is answered as 3.8. Minors 4 to 6 fall
            // back to 3.3, so 'RFB 003.005' gets 3.3.
            major > 3 || serverMinor >= 8 -> 8
            serverMinor == 7 -> 7
            else -> 3
        }
        // The one-digit minor after '00' gives the three digits the banner needs.
        output.write("RFB 003.00$minor\n".toByteArray(Charsets.US_ASCII))
        output.flush()
        return minor
    }

    private companion object {
        const val SECURITY_NONE = 1
        const val SECURITY_VNC = 2
        val VERSION = Regex("RFB (\\d{3})\\.(\\d{3})\n")
    }
}

/**
 * The VNC password answer: the 16-byte [challenge] DES-encrypted with the password's first eight
 * bytes as the key, each byte's bits reversed as RFB has it.
 */
internal fun vncAuthResponse(password: String, challenge: ByteArray): ByteArray {
    val key = ByteArray(8)
    val bytes = password.toByteArray(Charsets.ISO_8859_1)
    // Example: 'a' is 0x61, or 01100001, which reversed is 10000110, or 0x86. A shorter password
    // leaves the rest of the key zero.
    for (i in 0 until minOf(8, bytes.size)) key[i] = (Integer.reverse(bytes[i].toInt() and 0xFF) ushr 24).toByte()
    // ECB without padding encrypts the challenge's two 8-byte halves independently.
    val cipher = Cipher.getInstance("DES/ECB/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES"))
    return cipher.doFinal(challenge)
}

/**
 * Reads a 32-bit length, then that many UTF-8 bytes; lengths below 0 or above limit (1 MiB by
 * default) are refused.
 */
internal fun readString(input: DataInputStream, limit: Int = 1 shl 20): String {
    val length = input.readInt()
    if (length < 0 || length > limit) throw VncException("A server string of $length bytes")
    val bytes = ByteArray(length)
    input.readFully(bytes)
    return String(bytes, Charsets.UTF_8)
}

private fun readReason(input: DataInputStream): String = readString(input).ifBlank { "The server refused the connection" }

/**
 * Runs the blocking [block] on the IO pool; cancelling the caller closes [resource], which is what
 * unblocks a socket read.
 */
internal suspend fun <T> closingOnCancel(resource: Closeable, block: () -> T): T = coroutineScope {
    val work = async(Dispatchers.IO) { block() }
    try {
        work.await()
    } catch (e: CancellationException) {
        // coroutineScope still waits for the IO child after this catch, so closing here is what
        // lets the read in block fail and the scope finish.
        resource.close()
        throw e
    }
}
