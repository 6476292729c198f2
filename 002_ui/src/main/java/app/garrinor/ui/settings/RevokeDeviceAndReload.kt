/*
 * Revokes a device through the sync coordinator and bumps the reload counter only when
 * revokeDevice returns true, so a failed revoke changes nothing.
 */
package app.garrinor.ui.settings

private suspend fun revokeDeviceAndReload(
    sync: app.garrinor.ui.sync.SyncCoordinator,
    d: app.garrinor.shared.sync.RemoteDevice,
    reload: androidx.compose.runtime.MutableState<Int>,
) {
    if (sync.revokeDevice(d.id)) reload.value = reload.value + 1
}
