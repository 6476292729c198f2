package app.garrinor.ui.vault

import app.garrinor.shared.vault.BiometricPrompt

/** Forwards a biometric unlock request to the caller's [controller]. */
internal suspend fun unlockVaultWithBiometric(controller: VaultGateController, unlockPrompt: BiometricPrompt) {
    // Suspends until the controller's biometric unlock returns, and any exception reaches the
    // caller.
    controller.unlockWithBiometric(unlockPrompt)
}
