package app.garrinor.ui.vault

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garrinor.shared.vault.BiometricException
import app.garrinor.shared.vault.BiometricKeyHardening
import app.garrinor.shared.vault.BiometricPrompt
import app.garrinor.shared.vault.SecurityEvent
import app.garrinor.shared.vault.SecurityLog
import app.garrinor.shared.vault.UnlockResult
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBiometrics
import java.io.IOException
import java.nio.CharBuffer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Minimum master-password length. */
internal const val MIN_MASTER_PASSWORD_LENGTH = 8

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

/** What the user chose to erase on a reset: this device's vault only, or the synced copy too. */
enum class ResetScope { ThisDevice, Everywhere }

/**
 * The gate's state machine: which [VaultGateState] shows, the error on it, and the steps between
 * them. Password work (the key derivation) runs off the calling thread; [busy] is true meanwhile.
 * [offerSync] puts the sync offer after a new vault.
 */
@Stable
class VaultGateController(
    private val vault: Vault,
    private val biometrics: VaultBiometrics?,
    private val securityLog: SecurityLog?,
    private val offerSync: Boolean,
) {
    var state: VaultGateState by mutableStateOf(if (vault.exists()) VaultGateState.NeedsUnlock else VaultGateState.NeedsCreate)
        private set

    internal var error: VaultGateError? by mutableStateOf(null)
        private set

    var busy: Boolean by mutableStateOf(false)
        private set

    // Where a cancelled reset returns to.
    private var beforeReset = VaultGateState.NeedsUnlock

    /** Whether the unlock screen may offer biometrics. */
    val biometricAvailable: Boolean get() = biometrics?.let { it.isAvailable && it.isEnabled } == true

    val biometricEnabled: Boolean get() = biometrics?.isEnabled == true

    /** Whether the enrolled biometric key is bound in the reduced shape. */
    val biometricReduced: Boolean get() = biometrics?.reducedBinding() == true

    /** Creates the vault when [password] is long enough and [confirm] matches it. */
    suspend fun create(password: CharArray, confirm: CharArray) = work(password, confirm) {
        error = when {
            masterPasswordIssue(CharBuffer.wrap(password)) != null -> VaultGateError.PasswordTooShort
            !password.contentEquals(confirm) -> VaultGateError.PasswordMismatch
            else -> try {
                withContext(Dispatchers.Default) { vault.create(password) }
                log(SecurityEvent.Kind.VaultCreated)
                state = if (offerSync) VaultGateState.OfferSync else afterOpen()
                null
            } catch (_: IOException) {
                // The new vault is open in memory but has no file: close it again.
                vault.lock()
                VaultGateError.NotWritable
            }
        }
    }

    suspend fun unlock(password: CharArray) = work(password) {
        opened(withContext(Dispatchers.Default) { vault.unlock(password) })
    }

    /** Unlocks with the key the device's biometric slot hands back. */
    suspend fun unlockWithBiometric(prompt: BiometricPrompt) {
        val slot = biometrics ?: return
        try {
            val key = slot.unlock(prompt)
            val result = withContext(Dispatchers.Default) { vault.unlockWithKey(key) }.also { key.fill(0) }
            // A key that doesn't open the vault is an old one, not damage: the password unlock stays.
            if (result != UnlockResult.Corrupted) return opened(result)
            slot.disable()
            error = VaultGateError.BiometricReset
        } catch (e: BiometricException) {
            // A key the device has invalidated can't come back; the slot is dropped.
            if (e.reason == BiometricException.Reason.Reset) slot.disable()
            error = e.reason.toGateError()
        }
    }

    /**
     * Enrols the open vault's key with [enablePrompt], then reads it back with [verifyPrompt].
     * Throws [BiometricException] when either step fails, leaving biometrics off.
     */
    suspend fun enableBiometric(enablePrompt: BiometricPrompt, verifyPrompt: BiometricPrompt) {
        val slot = biometrics ?: throw BiometricException(BiometricException.Reason.Unsupported)
        val key = checkNotNull(vault.dataKey()) { "vault is locked" }
        busy = true
        try {
            slot.enroll(key, enablePrompt)
            val back = slot.unlock(verifyPrompt)
            if (!back.contentEquals(key)) throw BiometricException(BiometricException.Reason.Failed)
            back.fill(0)
            log(SecurityEvent.Kind.BiometricEnabled)
        } catch (e: BiometricException) {
            slot.disable()
            error = e.reason.toGateError()
            throw e
        } finally {
            key.fill(0)
            busy = false
        }
    }

    fun disableBiometric() {
        biometrics?.disable()
        log(SecurityEvent.Kind.BiometricDisabled)
    }

    /** The sync offer was taken or skipped. */
    fun finishSyncOffer() {
        state = afterOpen()
    }

    fun dismissBiometricOffer() {
        state = VaultGateState.Unlocked
    }

    /** The vault came from another device by sync pairing, already open. */
    fun pairingComplete() {
        state = if (vault.isUnlocked()) afterOpen() else VaultGateState.NeedsUnlock
    }

    /** Catches up with a vault locked behind the gate's back, as on coming back to the foreground. */
    fun recheck() {
        if (state == VaultGateState.Unlocked && !vault.isUnlocked()) state = VaultGateState.NeedsUnlock
    }

    fun lock() {
        vault.lock()
        log(SecurityEvent.Kind.Locked)
        error = null
        state = VaultGateState.NeedsUnlock
    }

    fun requestReset() {
        if (state != VaultGateState.Resetting) beforeReset = state
        state = VaultGateState.Resetting
    }

    fun cancelReset() {
        state = beforeReset
    }

    /** Erases the vault file; the next screen creates a new one. */
    fun reset() {
        vault.reset()
        // The enrolled key belonged to the erased vault.
        biometrics?.disable()
        log(SecurityEvent.Kind.VaultReset)
        error = null
        state = VaultGateState.NeedsCreate
    }

    /** When the master password was last set, formatted for the user's locale. */
    suspend fun lastPasswordChangeAt(): String? = withContext(Dispatchers.IO) { vault.passwordChangedAt() }?.let {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(it))
    }

    suspend fun recentSecurityEvents(limit: Int): List<SecurityEvent> =
        withContext(Dispatchers.IO) { securityLog?.recent(limit).orEmpty() }

    private fun opened(result: UnlockResult) {
        when (result) {
            UnlockResult.Ok -> {
                log(SecurityEvent.Kind.Unlocked)
                error = null
                state = VaultGateState.Unlocked
            }
            UnlockResult.WrongPassword -> {
                log(SecurityEvent.Kind.UnlockFailed)
                error = VaultGateError.WrongPassword
            }
            UnlockResult.Corrupted -> {
                error = VaultGateError.Corrupted
                state = VaultGateState.Corrupted
            }
        }
    }

    // After a vault opens for the first time on this device: the biometric offer when the device
    // could take the key and hasn't.
    private fun afterOpen(): VaultGateState =
        if (biometrics?.isAvailable == true && !biometrics.isEnabled) VaultGateState.OfferBiometric else VaultGateState.Unlocked

    private inline fun work(vararg secrets: CharArray, block: () -> Unit) {
        busy = true
        try {
            block()
        } finally {
            secrets.forEach { it.fill('\u0000') }
            busy = false
        }
    }

    private fun log(kind: SecurityEvent.Kind) {
        runCatching { securityLog?.record(kind) }
    }
}

private fun BiometricException.Reason.toGateError(): VaultGateError = when (this) {
    BiometricException.Reason.Reset -> VaultGateError.BiometricReset
    BiometricException.Reason.Failed -> VaultGateError.BiometricFailed
    BiometricException.Reason.LockedOut -> VaultGateError.BiometricLockedOut
    BiometricException.Reason.Unsupported -> VaultGateError.BiometricUnsupported
}
