/*
 * Builds RDP sessions for remote desktop tabs. rdpSessionFactory turns a transport into the
 * connect step, and toRdpRequest fills in the request that step takes, from a saved host, the
 * viewport and a password.
 */
package app.garrinor.ui.remote

import androidx.compose.ui.unit.IntSize
import app.garrinor.shared.graphics.RemoteDesktopSession
import app.garrinor.shared.host.Host
import app.garrinor.shared.rdp.RdpRequest
import app.garrinor.shared.rdp.RdpTransport

/** The RDP step of a remote desktop tab: a request in, a session out, through [transport]. */
fun rdpSessionFactory(transport: RdpTransport): suspend (RdpRequest) -> RemoteDesktopSession =
    { request -> transport.connect(request) }

/**
 * The RDP request for this host with [password]: sized to [viewport] (its pixels, at its density as
 * the scale) or, while the viewport has no size yet, to [fallback] at 100 %; with the host's image
 * quality and audio choice, and [clientName] as the name the server sees.
 */
fun Host.toRdpRequest(
    password: String,
    viewport: RemoteViewport,
    clientName: String,
    fallback: IntSize,
): RdpRequest {
    // A viewport counts as sized only when both sides are above zero. A 0×800 viewport, for
    // example, falls back to fallback at scale 1.
    val sized = viewport.size.width > 0 && viewport.size.height > 0
    val size = if (sized) viewport.size else fallback
    // Everything but the size, scale, password and client name comes from the host. Image quality
    // is read from its vncQuality setting.
    return RdpRequest(
        address = address,
        port = port,
        username = username,
        domain = domain,
        password = password,
        width = size.width,
        height = size.height,
        scale = if (sized) viewport.density else 1f,
        clientName = clientName,
        quality = vncQuality,
        audioOutput = rdpAudioOutput,
        audioDeviceId = rdpAudioDeviceId,
    )
}
