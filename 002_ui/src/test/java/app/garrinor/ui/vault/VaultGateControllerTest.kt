package app.garrinor.ui.vault

import app.garrinor.shared.vault.BiometricException
import app.garrinor.shared.vault.BiometricKeyHardening
import app.garrinor.shared.vault.BiometricPrompt
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.KdfParams
import app.garrinor.shared.vault.SecurityEvent.Kind
import app.garrinor.shared.vault.SecurityLog
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBiometrics
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_MEMLIMIT_MIN
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_OPSLIMIT_MIN
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VaultGateControllerTest {
    @TempDir
    lateinit var dir: Path

    private val crypto = IonspinVaultCrypto(KdfParams(crypto_pwhash_OPSLIMIT_MIN.toLong(), crypto_pwhash_MEMLIMIT_MIN))
    private val vault by lazy { Vault(dir.resolve("vault.json"), crypto) }
    private val log by lazy { SecurityLog(dir.resolve("log")) }

    private fun pw(s: String) = s.toCharArray()

    @Test
    fun `create, lock, wrong password refused, right one opens`() = runBlocking {
        val gate = VaultGateController(vault, null, log, offerSync = true)
        assertEquals(VaultGateState.NeedsCreate, gate.state)
        gate.create(pw("abcdefg"), pw("abcdefg"))
        assertEquals(VaultGateError.PasswordTooShort, gate.error)
        gate.create(pw("abcd1234"), pw("abce1234"))
        assertEquals(VaultGateError.PasswordMismatch, gate.error)
        gate.create(pw("abcd1234"), pw("abcd1234"))
        assertEquals(VaultGateState.OfferSync, gate.state)
        gate.finishSyncOffer()
        assertEquals(VaultGateState.Unlocked, gate.state)

        gate.lock()
        assertFalse(vault.isUnlocked())
        assertEquals(VaultGateState.NeedsUnlock, gate.state)
        gate.unlock(pw("abce1234"))
        assertEquals(VaultGateError.WrongPassword, gate.error)
        assertEquals(VaultGateState.NeedsUnlock, gate.state)
        gate.unlock(pw("abcd1234"))
        assertEquals(VaultGateState.Unlocked, gate.state)
        assertNull(gate.error)
        assertEquals(listOf(Kind.Unlocked, Kind.UnlockFailed, Kind.Locked, Kind.VaultCreated), gate.recentSecurityEvents(8).map { it.kind })
        assertTrue(gate.lastPasswordChangeAt() != null)
    }

    @Test
    fun `a damaged vault shows the corrupted state and reset starts over`() = runBlocking {
        vault.create(pw("abcd1234"))
        vault.lock()
        Files.writeString(dir.resolve("vault.json"), "{}")
        val gate = VaultGateController(vault, null, log, offerSync = false)
        gate.unlock(pw("abcd1234"))
        assertEquals(VaultGateState.Corrupted, gate.state)
        gate.requestReset()
        gate.cancelReset()
        assertEquals(VaultGateState.Corrupted, gate.state)
        gate.requestReset()
        gate.reset()
        assertEquals(VaultGateState.NeedsCreate, gate.state)
        assertFalse(vault.exists())
        gate.create(pw("new!1234"), pw("new!1234"))
        assertEquals(VaultGateState.Unlocked, gate.state)
    }

    /** A device slot that keeps the key in memory and fails the way it is told to. */
    private class Slot(var failWith: BiometricException.Reason? = null) : VaultBiometrics {
        var key: ByteArray? = null
        override val isAvailable = true
        override val isEnabled get() = key != null
        override fun enrolledHardening() = key?.let { BiometricKeyHardening.Relaxed }
        override suspend fun enroll(vaultKey: ByteArray, prompt: BiometricPrompt) { key = vaultKey.copyOf() }
        override suspend fun unlock(prompt: BiometricPrompt): ByteArray =
            failWith?.let { throw BiometricException(it) } ?: key!!.copyOf()
        override fun disable() { key = null }
    }

    @Test
    fun `biometric offer, enrol and unlock, an invalidated key is dropped`() = runBlocking {
        val slot = Slot()
        val prompt = BiometricPrompt("t", "s", "c")
        val gate = VaultGateController(vault, slot, log, offerSync = false)
        gate.create(pw("abcd1234"), pw("abcd1234"))
        assertEquals(VaultGateState.OfferBiometric, gate.state)
        enableBiometricAndDismiss(gate, prompt, prompt)
        assertEquals(VaultGateState.Unlocked, gate.state)
        assertTrue(gate.biometricReduced)

        gate.lock()
        unlockVaultWithBiometric(gate, prompt)
        assertEquals(VaultGateState.Unlocked, gate.state)

        // A slot left with a key the vault no longer has is dropped; the file isn't called damaged.
        vault.rekey(pw("abcd1234"), crypto.newKey())
        gate.lock()
        gate.unlockWithBiometric(prompt)
        assertEquals(VaultGateState.NeedsUnlock, gate.state)
        assertEquals(VaultGateError.BiometricReset, gate.error)
        assertFalse(gate.biometricEnabled)
        gate.unlock(pw("abcd1234"))
        enableBiometricAndDismiss(gate, prompt, prompt)

        gate.lock()
        slot.failWith = BiometricException.Reason.Reset
        gate.unlockWithBiometric(prompt)
        assertEquals(VaultGateError.BiometricReset, gate.error)
        assertFalse(gate.biometricEnabled)
        gate.unlock(pw("abcd1234"))
        assertFailsWith<BiometricException> { gate.enableBiometric(prompt, prompt) }
        assertFalse(gate.biometricEnabled)
    }
}
