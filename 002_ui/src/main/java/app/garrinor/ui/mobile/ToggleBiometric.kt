package app.garrinor.ui.mobile

import androidx.compose.runtime.MutableState

import app.garrinor.shared.vault.BiometricPrompt
import app.garrinor.ui.vault.VaultGateController

/**
 * Enable/disable biometric unlock, then bump [reload] so the next composition
 * re-reads [VaultGateController.biometricEnabled]. Enabling goes through
 * [VaultGateController.enableBiometric] with [enablePrompt] and [verifyPrompt].
 */
suspend fun toggleBiometric(
    controller: VaultGateController,
    enablePrompt: BiometricPrompt,
    verifyPrompt: BiometricPrompt,
    reload: MutableState<Int>,
) {
    // Reads the current flag, so one call flips the setting either way.
    if (controller.biometricEnabled) controller.disableBiometric()
    else controller.enableBiometric(enablePrompt, verifyPrompt)
    // Bumped after either branch returns, whatever the outcome, so the next composition re-reads
    // the flag.
    reload.value = reload.value + 1
}
