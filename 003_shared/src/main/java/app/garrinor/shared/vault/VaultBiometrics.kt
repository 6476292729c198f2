/*
 * Describes a device biometric key slot that guards the vault's data key. Enrol stores the key
 * behind a biometric check, unlock returns it after another check, and disable forgets it. Both
 * suspend calls report failure only through BiometricException, whose reason tells a vanished key
 * (enrol again) apart from other failures. enrolledHardening reports how the stored key is bound.
 */
package app.garrinor.shared.vault

/** What the system biometric dialog shows. */
data class BiometricPrompt(val title: String, val subtitle: String, val cancelLabel: String)

/**
 * How the enrolled key is bound on the device: [Strong] needs a fresh biometric match for every
 * use; [Relaxed] was enrolled in the reduced shape the device fell back to.
 */
enum class BiometricKeyHardening { Strong, Relaxed }

/** Why a biometric step failed. */
class BiometricException(val reason: Reason) : Exception(reason.name) {
    /**
     * Each reason's name also becomes the exception's message.
     */
    enum class Reason {
        /** The enrolled key is gone (biometrics changed on the device); enrol again. */
        Reset,
        Failed,
        LockedOut,
        Unsupported,
    }
}

/**
 * A device's biometric key slot that can hold the vault's data key. The desktop has none; a
 * mobile device supplies one.
 */
interface VaultBiometrics {
    /** Whether the device can unlock with biometrics at all. */
    val isAvailable: Boolean

    /** Whether a vault key is enrolled. */
    val isEnabled: Boolean

    /** How the enrolled key is bound, or null when none is. */
    fun enrolledHardening(): BiometricKeyHardening?

    /** Stores [vaultKey] behind a biometric check shown with [prompt]; throws [BiometricException]. */
    suspend fun enroll(vaultKey: ByteArray, prompt: BiometricPrompt)

    /** The enrolled vault key after a biometric check shown with [prompt]; throws [BiometricException]. */
    suspend fun unlock(prompt: BiometricPrompt): ByteArray

    /** Forgets the enrolled key. */
    fun disable()
}
