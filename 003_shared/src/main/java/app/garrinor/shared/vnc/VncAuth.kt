/*
 * Names the two RFB login methods this client supports and the exceptions a failed connection or
 * login throws, both of them IOExceptions.
 */
package app.garrinor.shared.vnc

import java.io.IOException

/** How a VNC server is logged in to. */
sealed interface VncAuth {
    /** No authentication (RFB security type None). */
    data object None : VncAuth

    /** VNC password authentication; RFB uses only its first eight characters. */
    class Password(val password: String) : VncAuth {
        /**
         * Prints a mask in place of the password whenever the auth is logged or interpolated.
         */
        override fun toString(): String = "Password(***)"
    }
}

/** The server broke the protocol, or refused the connection for a reason it gave. */
open class VncException(message: String, cause: Throwable? = null) : IOException(message, cause)

/** The server refused the login: a wrong password, or a password it wants and was not given. */
class VncAuthException(message: String) : VncException(message)
