/*
 * The phone's vault gate. The create, unlock, corrupted and reset screens pass their arguments
 * unchanged to the desktop screens. The locked and loading screens show only a centred icon, and
 * the biometric offer is a card with enable and skip buttons.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.GhostButton
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.design.Sym
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.vault_biometric_cancel
import app.garrinor.ui.generated.resources.vault_biometric_offer_body
import app.garrinor.ui.generated.resources.vault_biometric_offer_title
import app.garrinor.ui.generated.resources.vault_unlock_biometric
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.vault.DesktopCorruptedScreen
import app.garrinor.ui.vault.DesktopCreateScreen
import app.garrinor.ui.vault.DesktopResetScreen
import app.garrinor.ui.vault.DesktopUnlockScreen
import app.garrinor.ui.vault.GateCard
import app.garrinor.ui.vault.ResetScope
import app.garrinor.ui.vault.VaultGateError
import org.jetbrains.compose.resources.stringResource

// The phone's vault gate: the desktop's gate screens, which already fit a narrow window.

@Composable
internal fun MobileCreateScreen(
    error: VaultGateError?,
    onCreate: (CharArray, CharArray) -> Unit,
    sync: SyncCoordinator?,
    onPairingComplete: () -> Unit,
) = DesktopCreateScreen(error, onCreate, sync, onPairingComplete)

/**
 * Its arguments are passed through unchanged, so the unlock behaviour is whatever the desktop
 * screen does.
 */
@Composable
internal fun MobileUnlockScreen(
    error: VaultGateError?,
    canBio: Boolean,
    onUnlock: (CharArray) -> Unit,
    onBio: () -> Unit,
    onForgot: () -> Unit,
) = DesktopUnlockScreen(error, canBio, onUnlock, onBio, onForgot)

/**
 * Reset is entirely delegated to the desktop screen's callback.
 */
@Composable
internal fun MobileCorruptedScreen(onReset: () -> Unit) = DesktopCorruptedScreen(onReset)

/**
 * A null ResetScope passes through to onConfirm unchanged.
 */
@Composable
internal fun MobileResetScreen(onConfirm: (ResetScope?) -> Unit, onCancel: () -> Unit) = DesktopResetScreen(onConfirm, onCancel)

/** Covers the unlocked app while it is in the background. */
@Composable
internal fun MobileLockedScreen() = MobileGateIcon("lock")

/** Shown while the master password is checked. */
@Composable
internal fun MobileVaultLoadingScreen() = MobileGateIcon("hourglass_empty")

/**
 * Fills the whole screen with the background colour, so nothing of the app shows beneath it, and
 * centres a 40sp cyan symbol.
 */
@Composable
private fun MobileGateIcon(icon: String) {
    Box(Modifier.fillMaxSize().background(Garrinor.colors.bg), contentAlignment = Alignment.Center) {
        Sym(icon, 40.sp, Garrinor.colors.cyan)
    }
}

/** After a new vault: offers to unlock it with biometrics from now on. */
@Composable
internal fun MobileBiometricOfferScreen(inFlight: Boolean, onEnable: () -> Unit, onSkip: () -> Unit) {
    // Enable is disabled while inFlight, so a second tap can't start another enable; Skip stays
    // usable throughout.
    GateCard("fingerprint", stringResource(Res.string.vault_biometric_offer_title), stringResource(Res.string.vault_biometric_offer_body)) {
        PrimaryButton(stringResource(Res.string.vault_unlock_biometric), onEnable, enabled = !inFlight, icon = "fingerprint")
        GhostButton(stringResource(Res.string.vault_biometric_cancel), onSkip)
    }
}
