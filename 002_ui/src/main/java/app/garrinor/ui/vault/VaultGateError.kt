/*
 * Error codes the vault gate controller shows beside its current state.
 */
package app.garrinor.ui.vault

internal enum class VaultGateError { PasswordTooShort, PasswordMismatch, WrongPassword, Corrupted, NotWritable, BiometricReset, BiometricFailed, BiometricLockedOut, BiometricUnsupported }
