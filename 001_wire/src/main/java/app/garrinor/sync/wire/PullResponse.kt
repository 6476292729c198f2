package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * The records changed after the asked-for cursor, each carrying its [RecordDto.seq], and the
 * cursor to ask from next time.
 */
@Serializable
data class PullResponse(
    val records: List<RecordDto>,
    val cursor: Long,
)
