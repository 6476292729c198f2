@file:JvmName("TrustedCaControllerKt")

package app.garrinor.ui.known

import app.garrinor.shared.ssh.HostPattern
import app.garrinor.shared.ssh.TrustedCa

/** Whether this authority covers [host] on [port] through its host glob. */
public fun TrustedCa.covers(
    host: String,
    port: Int,
): Boolean = HostPattern.matches(hostPattern, host, port)
