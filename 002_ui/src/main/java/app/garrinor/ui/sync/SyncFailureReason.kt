package app.garrinor.ui.sync

/**
 * Why the last attempt failed. UI maps this to a localized message, the asserted property is
 * the class, never a display string.
 */
enum class SyncFailureReason {
    VaultLocked,
    Unauthorized,
    AccountNotFound,
    AccountExists,
    PairingCodeExpired,
    /**
     * This is the only reason ReachabilityCollector reruns a sync when the server comes back.
     */
    Network,
    Protocol,
    ConnectFailed,

    PairingCodeMalformed,
    PairingCodeInvalid,
    WrongDevicePassword,
    LocalVaultCorrupted,

    PairingFailed,

    VaultRekeyFailed,

    AccountKeyNotAdopted,

    /**
     * Reported by SyncSettingsSaver after it restores the previous settings.
     */
    SaveSettingsFailed,

    SyncFailed,

    RevokeFailed,

    Rejected,

    RegistrationRefusedSignInFailed,

    TooManyRequests,

    ServerError,

    ReconcileRequired,
}
