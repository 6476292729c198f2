package app.garrinor.ui.vault

/** Externally observable phase of the vault gate. */
enum class VaultGateState {
    /** No vault exists yet; show the create-password form. */
    NeedsCreate,

    /** Vault exists and is locked — show the unlock-password form. */
    NeedsUnlock,

    /**
     * The vault exists but cannot be read or authenticated. Distinct from [NeedsUnlock] so the
     * gate can offer the recovery path rather than looping on a wrong-password error.
     */
    Corrupted,

    /** The user asked to erase a corrupted vault. */
    Resetting,

    /** Offer sync before entering the vault. */
    OfferSync,

    /** Offer to enable biometric unlock for the vault. */
    OfferBiometric,

    /** Open vault — the host list and terminals may render. */
    Unlocked,
}
