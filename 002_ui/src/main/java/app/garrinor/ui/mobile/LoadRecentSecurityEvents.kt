package app.garrinor.ui.mobile

import app.garrinor.shared.vault.SecurityEvent
import app.garrinor.ui.vault.VaultGateController

/**
 * Recent vault security events for the Password & encryption card, or empty
 * when there is no controller.
 */
internal suspend fun loadRecentSecurityEvents(controller: VaultGateController?): List<SecurityEvent> =
    controller?.recentSecurityEvents(8) ?: emptyList()
