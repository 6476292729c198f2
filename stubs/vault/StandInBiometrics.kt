// Stand-in for a phone's biometric key store, which a desktop JVM doesn't have: the mobile window
// run on the desktop gets this. Every biometric check passes at once, and the enrolled vault key is
// kept in this process's memory only, so it is gone when the program ends.
package app.garrinor.stubs.vault

import app.garrinor.shared.vault.BiometricException
import app.garrinor.shared.vault.BiometricKeyHardening
import app.garrinor.shared.vault.BiometricPrompt
import app.garrinor.shared.vault.VaultBiometrics

class StandInBiometrics : VaultBiometrics {
    private var key: ByteArray? = null

    override val isAvailable: Boolean = true

    override val isEnabled: Boolean get() = key != null

    /**
     * Strong is reported for any enrolled key, whatever a phone's key store could give.
     */
    override fun enrolledHardening(): BiometricKeyHardening? = key?.let { BiometricKeyHardening.Strong }

    override suspend fun enroll(vaultKey: ByteArray, prompt: BiometricPrompt) {
        key = vaultKey.copyOf()
    }

    /**
     * The prompt is ignored, so no one is ever asked to pass a check.
     */
    override suspend fun unlock(prompt: BiometricPrompt): ByteArray =
        key?.copyOf() ?: throw BiometricException(BiometricException.Reason.Reset)

    override fun disable() {
        key?.fill(0)
        key = null
    }
}
