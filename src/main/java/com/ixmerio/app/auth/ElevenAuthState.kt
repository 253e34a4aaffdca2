package com.ixmerio.app.auth

/** The app's sign-in phases; entrySurface() picks the surface from them. */
internal enum class AuthPhase {
    /** The sign-in SDK could not be set up. */
    UNCONFIGURED,
    SIGNED_OUT,
    SIGNING_IN,
    /** A stored session is being looked for at start. */
    RESTORING,
    /** A stored session exists but the service could not confirm it yet. */
    SESSION_UNVERIFIED,
    AUTHENTICATED,
}

/**
 * What LanviraAuthController tells the app: the phase, the signed-in user and that user's public
 * wallets, ready once the Solana wallet is provisioned.
 */
internal data class ElevenAuthState(
    val phase: AuthPhase,
    val userId: String? = null,
    val wallets: List<UserWallet> = emptyList(),
    val walletsReady: Boolean = false,
    val displayName: String? = null,
    /** A sign-in failure to show, without details. */
    val message: String? = null,
    /** The session shield may offer a manual retry. */
    val retryAvailable: Boolean = false,
) {
    val authenticated: Boolean
        get() = phase == AuthPhase.AUTHENTICATED
}
