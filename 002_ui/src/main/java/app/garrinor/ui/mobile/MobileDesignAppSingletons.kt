/*
 * Wraps the mobile unlock, corruption, reset and biometric-offer screens in lambdas held once on
 * an object, each forwarding its arguments unchanged to the matching screen composable.
 */
package app.garrinor.ui.mobile

import androidx.compose.runtime.Composable
import app.garrinor.ui.vault.ResetScope
import app.garrinor.ui.vault.VaultGateError

/** Stable top-level lambdas for the mobile lock screens. */
internal object MobileDesignAppSingletons {
    /**
     * Arguments are passed by position, so their order must match MobileUnlockScreen's parameters.
     */
    val UnlockScreenLambda:
            @Composable (
            error: VaultGateError?,
            canBio: Boolean,
            onUnlock: (CharArray) -> Unit,
            onBio: () -> Unit,
            onForgot: () -> Unit,
        ) -> Unit = { error, canBio, onUnlock, onBio, onForgot ->
            MobileUnlockScreen(error, canBio, onUnlock, onBio, onForgot)
        }

    val CorruptedScreenLambda: @Composable (onReset: () -> Unit) -> Unit = { onReset ->
        MobileCorruptedScreen(onReset = onReset)
    }

    /**
     * The nullable ResetScope reaches onConfirm as given, and named arguments keep this mapping
     * independent of parameter order.
     */
    val ResetScreenLambda: @Composable (onConfirm: (ResetScope?) -> Unit, onCancel: () -> Unit) -> Unit =
        { onConfirm, onCancel ->
            MobileResetScreen(onConfirm = onConfirm, onCancel = onCancel)
        }

    /**
     * Forwards by position, so inFlight, onEnable and onSkip must stay in this order.
     */
    val BiometricOfferLambda:
            @Composable (
            inFlight: Boolean,
            onEnable: () -> Unit,
            onSkip: () -> Unit,
        ) -> Unit = { inFlight, onEnable, onSkip ->
            MobileBiometricOfferScreen(inFlight, onEnable, onSkip)
        }
}
