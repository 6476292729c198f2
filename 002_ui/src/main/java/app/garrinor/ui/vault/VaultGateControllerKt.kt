package app.garrinor.ui.vault

import app.garrinor.shared.vault.BiometricKeyHardening
import app.garrinor.shared.vault.VaultBiometrics

/** Minimum master-password length. */
internal const val MIN_MASTER_PASSWORD_LENGTH = 3

/**
 * True when the [VaultBiometrics] slot is enabled and was enrolled in the reduced shape
 * ([BiometricKeyHardening.Relaxed]). False when biometrics are not enabled.
 */
private fun VaultBiometrics.reducedBinding(): Boolean =
    isEnabled && enrolledHardening() == BiometricKeyHardening.Relaxed

/**
 * Typed word required in the [VaultGateState.Corrupted] recovery dialog before it will erase a
 * corrupted vault.
 */
internal const val RESET_CONFIRM_WORD = "RESET"
