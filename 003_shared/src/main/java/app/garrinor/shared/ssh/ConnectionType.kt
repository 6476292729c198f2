/*
 * Lists the ways a host can be reached and derives from a type which connection-form features
 * apply. The helpers are extensions on a nullable type, so a form with nothing picked yet gets
 * false from all of them. SSH and CONTAINER share the SSH-based features: auth, connection test
 * and jump hosts. Every non-null type except RDP and VNC counts as a terminal.
 */
package app.garrinor.shared.ssh

/**
 * How a host is reached. Mosh is not a type of its own: it is an SSH host with mosh turned on.
 */
enum class ConnectionType {
    SSH,
    TELNET,

    /** A local serial device: the host's address is the device, its port the baud rate. */
    SERIAL,

    /** A container on an SSH host, entered through the runtime's CLI. */
    CONTAINER,
    VNC,
    RDP,
}

/** Types that log in with SSH credentials. A null type (none picked yet) uses none. */
val ConnectionType?.usesSshAuth: Boolean
    get() = this == ConnectionType.SSH || this == ConnectionType.CONTAINER

/**
 * null compares unequal, so an unpicked type is not RDP.
 */
val ConnectionType?.isRdp: Boolean
    get() = this == ConnectionType.RDP

val ConnectionType?.isVnc: Boolean
    get() = this == ConnectionType.VNC

/** The call form of [isRdp]; its JVM name keeps it apart from the property's getter. */
@JvmName("isRdpType")
fun isRdp(type: ConnectionType?): Boolean = type.isRdp

/** The call form of [isVnc]. */
@JvmName("isVncType")
fun isVnc(type: ConnectionType?): Boolean = type.isVnc

/** Terminal types, where an AI assistant can act on the session. */
val ConnectionType?.hasAiPolicy: Boolean
    get() = this != null && !isRdp && !isVnc

/** Types whose form offers a connection test: those that open an SSH session. */
val ConnectionType?.hasConnectionTest: Boolean
    get() = usesSshAuth

/** Types that can be reached through a chain of SSH jump hosts. */
val ConnectionType?.hasJumpHostPicker: Boolean
    get() = usesSshAuth
