package app.garrinor.ui.vault

import app.garrinor.shared.vault.BiometricPrompt

/**
 * Runs the enable-then-dismiss pair behind the offer dialog's enable button. The offer is only
 * dismissed once enabling has completed.
 */
internal suspend fun enableBiometricAndDismiss(
    controller: VaultGateController,
    enablePrompt: BiometricPrompt,
    verifyPrompt: BiometricPrompt,
) {
    controller.enableBiometric(enablePrompt, verifyPrompt)
    // Reached only if enabling returns normally. If it throws, the offer stays open.
    controller.dismissBiometricOffer()
}
