package app.garrinor.ui.mobile

import app.garrinor.ui.vault.VaultGateController

/** When the master password was last changed, for the Password & encryption
 *  card; `null` when there is no controller. */
internal suspend fun loadLastPasswordChange(controller: VaultGateController?): String? =
    controller?.lastPasswordChangeAt()
