/*
 * Manages the additional signers on an embedded wallet by reading and rewriting the wallet's whole
 * signer list through the wallet API. Each operation first requires a TEE-stack wallet with a
 * non-null id, then runs inside an authenticated session whose access token is passed to every
 * repository call. Adding and removing one signer fetch the current wallet, build a complete new
 * list of AdditionalSignerParam and send it in one update request, while removing all sends an
 * empty list without fetching. Once the authenticated block has run, whether it succeeded or
 * failed, the current user is refreshed before the result is returned.
 */
package io.lanvira.wallet.signer

import io.lanvira.auth.LanviraAuth
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import io.lanvira.wallet.SignerInput
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.crud.AdditionalSignerParam
import io.lanvira.wallet.walletApi.crud.WalletApiUpdateWalletRequest
import me.tatarka.inject.annotations.Inject

/**
 * The repository and auth arrive as Lazy values and are resolved by property delegation, so
 * neither is created until a signer operation first touches it.
 */
@Inject
internal class RealWalletSignerService(
    lazyWalletApiRepository: Lazy<WalletApiRepository>,
    lazyLanviraAuth: Lazy<LanviraAuth>,
    private val lanviraLogger: LanviraLogger,
) : WalletSignerService {

    private val walletApiRepository: WalletApiRepository by lazyWalletApiRepository
    private val lanviraAuth: LanviraAuth by lazyLanviraAuth

    override suspend fun addSigners(wallet: EmbeddedWallet, signers: List<SignerInput>): Result<Unit> {
        lanviraLogger.internal("Add signers: Starting for wallet ${wallet.address} with ${signers.size} signer(s)")
        val walletId = wallet.id

        val result = when {
            // walletId is a local val, so this null check smart-casts it to non-null for the
            // repository calls inside the lambda below.
            wallet.getLanviraStack() == LanviraStack.TEE && walletId != null -> {
                // This check runs before authentication and returns straight from the function, so
                // an empty list causes no network call and no user refresh.
                if (signers.isEmpty()) {
                    val message = "At least one signer is required."
                    lanviraLogger.error(message)
                    return Result.failure(EmbeddedWalletException(message))
                }

                val signerIds = signers.map { it.signerId }
                lanviraLogger.internal("Add signers: Adding signers $signerIds to wallet $walletId")

                // Whatever the lambda yields becomes result; the labelled returns inside it leave
                // only the lambda, so the code after the when still runs on those paths.
                lanviraAuth.ensureAuthenticated { authSession ->
                    // Fetch current wallet state to merge with new signers
                    lanviraLogger.internal("Add signers: Fetching current wallet state for $walletId")
                    val walletResult = walletApiRepository.getWallet(walletId, authSession.accessToken)

                    walletResult.onFailure { e ->
                        lanviraLogger.error("Add signers: Failed to fetch wallet $walletId - ${e.message}", e)
                    }
                    // On a fetch failure the update is skipped and the fetch error itself becomes
                    // result.
                    val currentWallet = walletResult.getOrElse { return@ensureAuthenticated Result.failure(it) }
                    // A null signer list on the server is treated as empty, so the update then
                    // carries only the new signers.
                    val currentSigners = currentWallet.additionalSigners?.map { s ->
                        AdditionalSignerParam(signerId = s.signerId, overridePolicyIds = s.overridePolicyIds)
                    } ?: emptyList()

                    // The caller's policyIds become overridePolicyIds in the request.
                    val newSigners = signers.map { s ->
                        AdditionalSignerParam(signerId = s.signerId, overridePolicyIds = s.policyIds)
                    }
                    // Plain concatenation with existing signers first: 2 existing plus 1 new sends
                    // 3 entries, and no entries are dropped or deduplicated.
                    val mergedSigners = currentSigners + newSigners

                    lanviraLogger.internal("Add signers: Merging ${currentSigners.size} existing + ${newSigners.size} new = ${mergedSigners.size} total signers")

                    val request = WalletApiUpdateWalletRequest(additionalSigners = mergedSigners)
                    val updateResult = walletApiRepository.updateWallet(
                        walletId = walletId,
                        request = request,
                        authToken = authSession.accessToken
                    )
                    updateResult.onFailure { e ->
                        lanviraLogger.error("Add signers: Failed to update wallet $walletId - ${e.message}", e)
                    }
                    updateResult
                }
            }
            else -> {
                // A non-TEE wallet or a missing id both land here and return at once, skipping
                // authentication and the user refresh.
                val message = "addSigners requires a TEE wallet."
                lanviraLogger.error(message)
                return Result.failure(EmbeddedWalletException(message))
            }
        }

        // map runs the success log only when result succeeded; a failure passes through unchanged.
        val finalResult = result.map {
            lanviraLogger.internal("Add signers: Successfully added ${signers.size} signer(s) to wallet $walletId")
        }

        // Refresh the user after modifying signers
        lanviraAuth.user?.refresh()

        return finalResult
    }

    /**
     * Rebuilds the list without the given signer and sends it, unlike addSigners, which appends.
     */
    override suspend fun removeSigner(wallet: EmbeddedWallet, signerId: String): Result<Unit> {
        lanviraLogger.internal("Remove signer: Starting for wallet ${wallet.address} with signer $signerId")
        val walletId = wallet.id

        val result = when {
            wallet.getLanviraStack() == LanviraStack.TEE && walletId != null -> {
                lanviraAuth.ensureAuthenticated { authSession ->
                    // Fetch current wallet state to filter out the signer
                    lanviraLogger.internal("Remove signer: Fetching current wallet state for $walletId")
                    val walletResult = walletApiRepository.getWallet(walletId, authSession.accessToken)

                    walletResult.onFailure { e ->
                        lanviraLogger.error("Remove signer: Failed to fetch wallet $walletId - ${e.message}", e)
                    }
                    val currentWallet = walletResult.getOrElse { return@ensureAuthenticated Result.failure(it) }
                    // A null list counts as empty, which then fails the lookup below.
                    val currentSigners = currentWallet.additionalSigners ?: emptyList()

                    // Returning here means no update is sent for an id the server does not list,
                    // and the caller gets an EmbeddedWalletException.
                    if (currentSigners.none { it.signerId == signerId }) {
                        val error = EmbeddedWalletException("Signer $signerId not found on wallet.")
                        lanviraLogger.error("Remove signer: ${error.message}")
                        return@ensureAuthenticated Result.failure(error)
                    }

                    // filter keeps the remaining signers in server order and drops every entry
                    // carrying that id; with 3 signers where one matches, 2 are sent.
                    val updatedSigners = currentSigners
                        .filter { it.signerId != signerId }
                        .map { s ->
                            AdditionalSignerParam(signerId = s.signerId, overridePolicyIds = s.overridePolicyIds)
                        }

                    lanviraLogger.internal("Remove signer: Filtering from ${currentSigners.size} to ${updatedSigners.size} signers")

                    val request = WalletApiUpdateWalletRequest(additionalSigners = updatedSigners)
                    val updateResult = walletApiRepository.updateWallet(
                        walletId = walletId,
                        request = request,
                        authToken = authSession.accessToken
                    )
                    updateResult.onFailure { e ->
                        lanviraLogger.error("Remove signer: Failed to update wallet $walletId - ${e.message}", e)
                    }
                    updateResult
                }
            }
            else -> {
                // Reached for non-TEE wallets or a null id; returns directly, so there is no
                // authentication and no user refresh.
                val message = "removeSigner requires a TEE wallet."
                lanviraLogger.error(message)
                return Result.failure(EmbeddedWalletException(message))
            }
        }

        val finalResult = result.map {
            lanviraLogger.internal("Remove signer: Successfully removed signer $signerId from wallet $walletId")
        }

        // Refresh the user after modifying signers
        lanviraAuth.user?.refresh()

        return finalResult
    }

    /**
     * Clears every signer in one update without reading the current wallet first.
     */
    override suspend fun removeAllSigners(wallet: EmbeddedWallet): Result<Unit> {
        lanviraLogger.internal("Remove all signers: Starting for wallet ${wallet.address}")
        val walletId = wallet.id

        val result = when {
            wallet.getLanviraStack() == LanviraStack.TEE && walletId != null -> {
                lanviraAuth.ensureAuthenticated { authSession ->
                    lanviraLogger.internal("Remove all signers: Updating wallet $walletId with empty signers")
                    // The empty list is sent even if the wallet already has no signers, so the
                    // server sees the same request either way.
                    val request = WalletApiUpdateWalletRequest(additionalSigners = emptyList())
                    val updateResult = walletApiRepository.updateWallet(
                        walletId = walletId,
                        request = request,
                        authToken = authSession.accessToken
                    )
                    updateResult.onFailure { e ->
                        lanviraLogger.error("Remove all signers: Failed to update wallet $walletId - ${e.message}", e)
                    }
                    updateResult
                }
            }
            else -> {
                val message = "removeAllSigners requires a TEE wallet."
                lanviraLogger.error(message)
                return Result.failure(EmbeddedWalletException(message))
            }
        }

        // Only a successful update logs here; a failure keeps its original exception.
        val finalResult = result.map {
            lanviraLogger.internal("Remove all signers: Successfully removed all signers from wallet $walletId")
        }

        // Refresh the user after modifying signers
        lanviraAuth.user?.refresh()

        return finalResult
    }
}
