/*
 * Wraps a list of DeviceDto values under a single serializable devices field.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class DevicesResponse(val devices: List<DeviceDto>)
