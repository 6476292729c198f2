package app.garrinor.ui.host

import app.garrinor.shared.serial.SerialPortInfo
import app.garrinor.shared.serial.SerialSystem

/** Desktop: the system's serial ports; any failure → empty. */
fun listSerialPorts(): List<SerialPortInfo> =
    runCatching { SerialSystem.listPorts() }.getOrDefault(emptyList())
