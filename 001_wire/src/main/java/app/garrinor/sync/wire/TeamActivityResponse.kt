package app.garrinor.sync.wire

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Team activity read response.
 *
 * @property entries Activity rows.
 * @property total Total row count. Optional on the wire; defaults to 0
 *   when the field is absent.
 */
@Serializable
data class TeamActivityResponse(
    val entries: List<TeamActivityDto>,
    /** Always written to the wire, even when it equals the default. */
    @EncodeDefault val total: Long = 0,
)
