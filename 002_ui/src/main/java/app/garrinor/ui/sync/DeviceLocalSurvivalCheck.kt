package app.garrinor.ui.sync

import app.garrinor.shared.sync.DeviceLocalRecords
import app.garrinor.shared.vault.VaultRecord

/**
 * Bound to [DeviceLocalRecords.survivesClear]: tells whether a record survives a vault clear.
 */
class DeviceLocalSurvivalCheck(
    private val records: DeviceLocalRecords,
) : (VaultRecord) -> Boolean {
    /**
     * Implementing the function type lets it go anywhere a (VaultRecord) -> Boolean predicate is
     * expected.
     */
    override fun invoke(record: VaultRecord): Boolean = records.survivesClear(record)
}
