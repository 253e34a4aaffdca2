package com.ixmerio.app.auth

import com.ixmerio.app.purchase.PurchaseException
import com.ixmerio.app.purchase.PurchaseFailureCode
import com.ixmerio.app.purchase.SolanaPurchaseAction
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import com.ixmerio.app.wallet.WalletSubmissionException
import android.util.Log
import com.ixmerio.app.BuildConfig
import io.lanvira.auth.AuthState
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.LinkedAccount
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.network.LanviraApiException
import io.lanvira.sdk.Lanvira
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val MAX_CONSUMED_TRANSFER_OPERATIONS = 256

/**
 * The app's sign-in over the SDK (IxmeRioApplication.lanvira; null when it could not be set up):
 * follows the SDK's session as [state], signs in through the SDK's OAuth, verifies a restored
 * session that the service could not confirm at start (SessionRestoreRecovery), provisions the
 * user's Solana wallet, and gives the user's access tokens to the app's backend calls.
 */
internal class LanviraAuthController(
    private val lanvira: Lanvira?,
    private val scope: CoroutineScope = MainScope(),
) {
    private val mutableState = MutableStateFlow(
        ElevenAuthState(if (lanvira == null) AuthPhase.UNCONFIGURED else AuthPhase.RESTORING),
    )
    val state: StateFlow<ElevenAuthState> = mutableState.asStateFlow()
    private var signingIn = false
    private var provisioning: Job? = null

    private val recovery: SessionRestoreRecovery<AuthState> = SessionRestoreRecovery(
        scope = scope,
        isCurrent = { lanvira?.authState?.value is AuthState.AuthenticatedUnverified },
        verify = {
            lanvira?.onNetworkRestored()
            lanvira?.authState?.value?.takeIf { it !is AuthState.AuthenticatedUnverified }
        },
        // The SDK's state, collected below, moves the app on; the checks end here.
        onObservation = { stopRecovery() },
        onRetryAvailable = { ready -> mutableState.update { it.copy(retryAvailable = ready) } },
    )

    init {
        if (lanvira != null) scope.launch { lanvira.authState.collect(::follow) }
    }

    private fun stopRecovery() = recovery.stop()

    private fun follow(session: AuthState) {
        if (session !is AuthState.AuthenticatedUnverified) recovery.stop()
        when (session) {
            AuthState.NotReady -> if (!signingIn) mutableState.value = ElevenAuthState(AuthPhase.RESTORING)
            is AuthState.AuthenticatedUnverified -> {
                mutableState.value = ElevenAuthState(AuthPhase.SESSION_UNVERIFIED)
                recovery.start()
            }
            is AuthState.Authenticated -> {
                val user = session.user
                if (state.value.authenticated && state.value.userId == user.id) return
                provisioning?.cancel()
                mutableState.value = ElevenAuthState(
                    phase = AuthPhase.AUTHENTICATED,
                    userId = user.id,
                    wallets = user.publicWallets(),
                    displayName = user.displayName(),
                )
                provisioning = scope.launch { provision(LanviraWalletAccount(user)) }
            }
            AuthState.Unauthenticated -> {
                provisioning?.cancel()
                if (!signingIn) mutableState.value = ElevenAuthState(AuthPhase.SIGNED_OUT, message = state.value.message)
            }
        }
    }

    /** Refreshes the user and creates its Solana wallet when it has none; then the wallets are ready. */
    private suspend fun provision(account: WalletAccountSession) {
        val wallets = try {
            try {
                account.refresh()
            } catch (failure: Exception) {
                throw WalletProvisioningFailure(WalletProvisioningStage.REFRESH, null, failure)
            }
            account.wallets.takeIf(::hasSolanaWallet) ?: try {
                val created = account.create(WalletChain.SOLANA)
                account.wallets.takeIf(::hasSolanaWallet) ?: listOf(created)
            } catch (failure: Exception) {
                throw WalletProvisioningFailure(WalletProvisioningStage.CREATE, WalletChain.SOLANA, failure)
            }
        } catch (failure: WalletProvisioningFailure) {
            // The wallets stay not ready; only the safe summary is logged.
            Log.w("LanviraAuthController", safeWalletFailureDiagnostic(failure))
            return
        }
        mutableState.update { if (it.userId == account.id) it.copy(wallets = wallets, walletsReady = true) else it }
    }

    /** Signs in through the SDK's OAuth with the provider's authorize page. */
    fun signIn(provider: SocialLoginProvider) {
        if (lanvira == null || state.value.phase != AuthPhase.SIGNED_OUT) return
        val oAuthProvider = when (provider) {
            SocialLoginProvider.GOOGLE -> OAuthProvider.Google
            // The SDK's OAuth has no Apple provider.
            SocialLoginProvider.APPLE -> null
        }
        if (oAuthProvider == null) {
            mutableState.value = ElevenAuthState(AuthPhase.SIGNED_OUT, message = "Sign in with Apple is not available.")
            return
        }
        signingIn = true
        mutableState.value = ElevenAuthState(AuthPhase.SIGNING_IN)
        scope.launch {
            val result = lanvira.oAuth.login(oAuthProvider, BuildConfig.LANVIRA_URL_SCHEME)
            signingIn = false
            if (result.isFailure) {
                mutableState.value = ElevenAuthState(AuthPhase.SIGNED_OUT, message = "Sign-in did not complete. Try again.")
            }
            follow(lanvira.authState.value)
        }
    }

    fun retrySessionRestore() = recovery.retry()

    fun logout() {
        if (lanvira == null) return
        provisioning?.cancel()
        mutableState.value = ElevenAuthState(AuthPhase.SIGNED_OUT)
        scope.launch { lanvira.logout() }
    }

    /** A fresh access token of the signed-in user, or null when [expectedUserId] is not signed in. */
    suspend fun freshPurchaseAccessToken(expectedUserId: String): String? {
        val user = (lanvira?.authState?.value as? AuthState.Authenticated)?.user ?: return null
        if (user.id != expectedUserId || state.value.userId != expectedUserId) return null
        return user.getAccessToken().getOrNull()
    }

    /**
     * Has the signed-in user's embedded Solana wallet sign [action]'s transaction and send it; the
     * sent transaction's signature. A wallet failure is uncertain (purchaseProviderFailure): it
     * may have been broadcast.
     */
    suspend fun signAndSendPurchase(expectedUserId: String, action: SolanaPurchaseAction): String {
        val user = (lanvira?.authState?.value as? AuthState.Authenticated)?.user?.takeIf { it.id == expectedUserId }
            ?: throw PurchaseException(PurchaseFailureCode.AUTHENTICATION_REQUIRED, "Sign in again to continue.", false, false)
        val wallet = user.embeddedSolanaWallets.firstOrNull { it.address == action.walletAddress }
            ?: throw PurchaseException(PurchaseFailureCode.WALLET_REJECTED, "This purchase is for another wallet. Nothing was sent.", true, false)
        val sent = wallet.provider.signAndSendTransaction(
            action.unsignedTransactionBytes(),
            SolanaCluster.MainnetBeta,
            sendOptions = SendOptions(minContextSlot = action.minContextSlot),
        )
        return sent.getOrElse { throw purchaseProviderFailure() }.signature
    }
}

private fun LanviraUser.displayName(): String? = linkedAccounts.firstNotNullOfOrNull { account ->
    when (account) {
        is LinkedAccount.GoogleOAuthAccount -> account.name ?: account.email
        is LinkedAccount.EmailAccount -> account.emailAddress
        is LinkedAccount.PhoneAccount -> account.phoneNumber
        else -> null
    }
}

/**
 * Maps a submit failure without guessing. Only an explicit provider error code
 * in the response body confirms that the transaction was not broadcast; every
 * other failure is treated as an uncertain result.
 */

internal fun providerSubmissionFailure(failure: Throwable): WalletSubmissionException {
    // Walks the whole cause chain, so a LanviraApiException wrapped in other exceptions still
    // counts; the outermost one found decides.
    val apiFailure = generateSequence<Throwable>(failure) { it.cause }
        .filterIsInstance<LanviraApiException>()
        .firstOrNull()
    // A different code, a missing response body or no Lanvira exception at all falls through to the
    // uncertain result with definitelyNotBroadcast = false.
    val definitelyNotBroadcast = apiFailure?.responseBody?.code == "transaction_broadcast_failure"
    return if (definitelyNotBroadcast) {
        WalletSubmissionException(
            definitelyNotBroadcast = true,
            userMessage = "Lanvira confirmed that the transaction was not broadcast. Review it again before retrying.",
        )
    } else {
        WalletSubmissionException(
            definitelyNotBroadcast = false,
            userMessage = "The transfer result is uncertain. Check its status before trying again.",
        )
    }
}

/**
 * Does not inspect the failure: every purchase submit error is reported as uncertain, with
 * reconciliation authorized instead of a resubmit.
 */
internal fun purchaseProviderFailure(): PurchaseException =
    PurchaseException(
        code = PurchaseFailureCode.SUBMISSION_UNCERTAIN,
        safeMessage = "The wallet result is uncertain. Eleven will check status and will not submit again.",
        requiresNewPurchase = false,
        reconciliationAuthorized = true,
    )

/**
 * Only a Solana wallet satisfies this predicate; other wallet types do not.
 */

internal fun hasSolanaWallet(wallets: List<UserWallet>): Boolean =
    wallets.any { wallet -> wallet.chain == WalletChain.SOLANA }

internal fun io.lanvira.auth.LanviraUser.publicWallets(): List<UserWallet> =
    embeddedSolanaWallets.map { wallet ->
        UserWallet(
            chain = WalletChain.SOLANA,
            address = wallet.address,
            walletId = wallet.id ?: "",
        )
    }
