package app.garrinor.shared.rdp

/**
 * Everything an RDP connection is opened with: where and as whom, the desktop size in pixels with
 * the display [scale] (1.0 = 100 %), the [clientName] the server sees, the image [quality], and
 * whether the remote sound plays here ([audioOutput], on [audioDeviceId]; "" = the default device).
 */
data class RdpRequest(
    val address: String,
    val port: Int,
    val username: String,
    val domain: String,
    val password: String,
    val width: Int,
    val height: Int,
    val scale: Float,
    val clientName: String,
    val quality: RdpImageQuality,
    val audioOutput: Boolean,
    val audioDeviceId: String,
)
