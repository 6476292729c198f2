/*
 * Connects a VaultGateController to Compose. The controller's state decides which screen shows,
 * and the screens' callbacks launch controller work in the composition's coroutine scope. While
 * unlocked, an optional IdleLockPolicy runs, and when it expires it triggers lockNow. A lifecycle
 * observer tracks whether the window is in the foreground and asks the controller to recheck on
 * resume. Every lock path goes through lockNow, which runs the host's teardown before the
 * controller locks.
 */
package app.garrinor.ui.vault

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.garrinor.shared.vault.BiometricException
import app.garrinor.shared.vault.BiometricPrompt
import app.garrinor.shared.vault.SecurityLog
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBiometrics
import app.garrinor.ui.app.LocalUserActivity
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.vault_biometric_cancel
import app.garrinor.ui.generated.resources.vault_biometric_subtitle
import app.garrinor.ui.generated.resources.vault_biometric_title
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The vault's front door. Until [vault] is open it shows the create, unlock, corrupted or reset
 * screen (and, after a new vault, the sync [onboarding] and [biometricOffer] when given); then it
 * mounts the unlocked UI through [mountChrome], handing it the lock action. Locking runs [onLock]
 * (the teardown) and then locks the vault. With [idleMs] set, the vault also locks after that
 * long without key or pointer input, unless [isBusy] work holds it off. [lockedScreen] covers the
 * unlocked UI while the window is in the background, [loadingScreen] replaces the unlock screen
 * while the password is being checked.
 */
@Composable
internal fun VaultGate(
    vault: Vault,
    biometrics: VaultBiometrics?,
    securityLog: SecurityLog?,
    idleMs: Long?,
    isBusy: () -> Boolean,
    onLock: () -> Unit,
    onReset: (ResetScope) -> Unit,
    createScreen: @Composable (error: VaultGateError?, onCreate: (CharArray, CharArray) -> Unit, onPairingComplete: () -> Unit) -> Unit,
    unlockScreen: @Composable (
        error: VaultGateError?,
        canBio: Boolean,
        onUnlock: (CharArray) -> Unit,
        onBio: () -> Unit,
        onForgot: () -> Unit,
    ) -> Unit,
    onboarding: (@Composable (done: () -> Unit) -> Unit)?,
    corruptedScreen: @Composable (onReset: () -> Unit) -> Unit,
    resetScreen: @Composable (onConfirm: (ResetScope?) -> Unit, onCancel: () -> Unit) -> Unit,
    mountChrome: @Composable (onLock: () -> Unit) -> Unit,
    biometricOffer: (@Composable (inFlight: Boolean, onEnable: () -> Unit, onSkip: () -> Unit) -> Unit)? = null,
    lockedScreen: (@Composable () -> Unit)? = null,
    loadingScreen: (@Composable () -> Unit)? = null,
) {
    // Keyed on vault, biometrics and securityLog, so changing any of them builds a new controller
    // with fresh state. offerSync is fixed when the controller is built.
    val controller = remember(vault, biometrics, securityLog) {
        VaultGateController(vault, biometrics, securityLog, offerSync = onboarding != null)
    }
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the long-lived lambdas (lockNow, the idle loop, the reset
    // callback) call the latest callbacks without being rebuilt.
    val teardown by rememberUpdatedState(onLock)
    val resetHost by rememberUpdatedState(onReset)
    val busyWork by rememberUpdatedState(isBusy)
    // The teardown may throw once every step has run; the vault locks regardless.
    val lockNow: () -> Unit = remember(controller) { { try { teardown() } finally { controller.lock() } } }
    val prompt = biometricPrompt()

    // Idle lock: armed afresh on every unlock, stopped while locked; null idleMs means never.
    val policy = remember(idleMs) { idleMs?.let { IdleLockPolicy(it) } }
    // Changing this value restarts the idle-lock effect below.
    val unlocked = controller.state == VaultGateState.Unlocked
    // Locking cancels the running loop. Each unlock, or a new idleMs, restarts the policy and
    // starts a fresh loop.
    LaunchedEffect(policy, unlocked) {
        if (policy != null && unlocked) {
            policy.restart()
            // Waits with delay, and asks busyWork whether running work holds the lock off.
            policy.run(tick = { delay(it) }, workInFlight = { busyWork() })
        }
    }
    // When this turns true, the effect below relaunches.
    val expired = policy?.isExpired == true
    // Rechecks the state at launch, so a gate that is already locked is not torn down a second
    // time.
    LaunchedEffect(expired) { if (expired && controller.state == VaultGateState.Unlocked) lockNow() }

    // Background and foreground: the cover goes up on stop; on resume the gate rechecks the vault.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts true. Only ON_STOP sets it false, and ON_START sets it back.
    var foreground by remember { mutableStateOf(true) }
    // Keyed on the owner and the controller, so a new controller gets an observer that rechecks
    // it.
    DisposableEffect(lifecycleOwner, controller) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> foreground = false
                Lifecycle.Event.ON_START -> foreground = true
                // Resume asks the controller to check the vault again, which may change the screen
                // shown.
                Lifecycle.Event.ON_RESUME -> controller.recheck()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        VaultGateObserverDisposable(lifecycleOwner, observer)
    }

    when (controller.state) {
        // Each submit launches its own coroutine, and controller.create suspends inside it.
        VaultGateState.NeedsCreate -> createScreen(
            controller.error,
            { password, confirm -> scope.launch { controller.create(password, confirm) } },
            controller::pairingComplete,
        )
        VaultGateState.NeedsUnlock ->
            if (controller.busy && loadingScreen != null) {
                loadingScreen()
            } else {
                // Password and biometric unlocks both run as launched coroutines. Forgot password
                // calls requestReset synchronously.
                unlockScreen(
                    controller.error,
                    controller.biometricAvailable,
                    { password -> scope.launch { controller.unlock(password) } },
                    { scope.launch { unlockVaultWithBiometric(controller, prompt) } },
                    controller::requestReset,
                )
            }
        // Reset on the corrupted screen takes the same requestReset path as Forgot password.
        VaultGateState.Corrupted -> corruptedScreen(controller::requestReset)
        // The controller resets first. The host's onReset runs only when a scope is chosen; with
        // null, only the controller reset happens.
        VaultGateState.Resetting -> resetScreen(
            { resetScope ->
                controller.reset()
                resetScope?.let(resetHost)
            },
            controller::cancelReset,
        )
        // Without onboarding, nothing is drawn in this state.
        VaultGateState.OfferSync -> onboarding?.invoke(controller::finishSyncOffer)
        VaultGateState.OfferBiometric ->
            if (biometricOffer != null) {
                // controller.busy is passed as inFlight, so the offer screen can reflect a running
                // enrolment.
                biometricOffer(
                    controller.busy,
                    {
                        scope.launch {
                            // A failed enrolment leaves the offer open; skipping stays possible.
                            try {
                                enableBiometricAndDismiss(controller, prompt, prompt)
                            } catch (_: BiometricException) {
                            }
                        }
                    },
                    controller::dismissBiometricOffer,
                )
            } else {
                // With no offer screen, the offer is dismissed once on entering this state.
                // Running it as an effect keeps the state change out of composition itself.
                LaunchedEffect(Unit) { controller.dismissBiometricOffer() }
            }
        // The chrome stays composed while in the background, and the cover is drawn over it
        // afterwards.
        VaultGateState.Unlocked -> Box(Modifier.fillMaxSize()) {
            // Typing that bypasses key events (the terminal's input funnel) reports itself here.
            CompositionLocalProvider(LocalUserActivity provides { policy?.touch() }) {
                // The idle-activity modifier around the chrome is where key and pointer input
                // reach the policy. When idle lock is off, it gets null.
                Box(Modifier.fillMaxSize().idleActivity(policy)) { mountChrome(lockNow) }
            }
            // In the background the cover is drawn over the chrome, which keeps its state.
            if (!foreground && lockedScreen != null) lockedScreen()
        }
    }
}

/** The prompt the gate's biometric checks show. */
@Composable
internal fun biometricPrompt() = BiometricPrompt(
    stringResource(Res.string.vault_biometric_title),
    stringResource(Res.string.vault_biometric_subtitle),
    stringResource(Res.string.vault_biometric_cancel),
)
