/*
 * Sorts connection types into the rail's sections and lists which types the form offers for each.
 * VNC and RDP go to Remote desktops and every other type to Connections, so no host is ever placed
 * in Terminal.
 */
package app.garrinor.ui.host

import app.garrinor.shared.ssh.ConnectionType

/** The rail's host sections: terminal connections, remote desktops, and the open terminals. */
enum class HostSection { Connections, RemoteDesktops, Terminal }

/**
 * The connection types a host of [section] can have, the form's first pick first. The Terminal
 * section lists open sessions, not hosts, so it offers none.
 */
fun connectionTypesIn(section: HostSection): List<ConnectionType> = when (section) {
    // The first entry is the type a new form starts with (see `forSection`).
    HostSection.Connections -> listOf(ConnectionType.SSH, ConnectionType.TELNET, ConnectionType.SERIAL, ConnectionType.CONTAINER)
    HostSection.RemoteDesktops -> listOf(ConnectionType.VNC, ConnectionType.RDP)
    // An empty list makes a new form for this section start with no type.
    HostSection.Terminal -> emptyList()
}

/** The section a host of [type] is listed in. */
fun sectionOf(type: ConnectionType): HostSection =
    if (type == ConnectionType.VNC || type == ConnectionType.RDP) HostSection.RemoteDesktops else HostSection.Connections
