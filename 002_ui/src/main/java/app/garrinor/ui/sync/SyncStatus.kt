/*
 * Models the sync states as a sealed set, so an exhaustive when must cover all six.
 */
package app.garrinor.ui.sync

sealed interface SyncStatus {
	data object Disabled : SyncStatus
	data class Configured(val serverUrl: String, val accountId: String) : SyncStatus
	data object Busy : SyncStatus
	data class Online(
		val accountId: String,
		val lastPushed: Int,
		val lastPulled: Int,
	) : SyncStatus
	data class NeedsPasswordReplaceConfirm(
		val serverUrl: String,
		val accountId: String,
	) : SyncStatus
	/**
	 * detail defaults to null when a failure carries only its reason.
	 */
	data class Failed(
		val reason: SyncFailureReason,
		val detail: String? = null,
	) : SyncStatus
}
