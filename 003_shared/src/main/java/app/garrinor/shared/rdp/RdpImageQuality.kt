/*
 * Three ordered presets, Low below Medium below High; Host and HostDraft both default to Medium.
 */
package app.garrinor.shared.rdp

/**
 * The image quality preset of a remote desktop, in the order the host form lists it. One preset
 * serves RDP and VNC hosts alike (`Host.vncQuality`): RDP picks colour depth and effects from it,
 * VNC its pixel format.
 */
enum class RdpImageQuality {
    Low,
    Medium,
    High,
}
