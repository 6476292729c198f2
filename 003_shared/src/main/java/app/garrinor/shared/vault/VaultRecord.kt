package app.garrinor.shared.vault

import kotlinx.serialization.Serializable

/**
 * One stored record, keyed by [kind] and [id]. [data] is the record's own JSON; [updatedAt] is
 * when it was last written (epoch ms), which a backup merge compares.
 */
@Serializable
data class VaultRecord(val kind: String, val id: String, val data: String, val updatedAt: Long)
