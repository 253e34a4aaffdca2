/*
 * Presents the signed-in user by reading the current auth session from InternalAuthManager on
 * every property access, so values follow session refreshes and nothing is cached. Embedded wallet
 * lists are built by pairing each wallet account with the entropy info of the primary wallet.
 * Wallet creation goes through EmbeddedWalletManager, then refreshes the session and looks the new
 * address up in the rebuilt list. Authorization signatures are made by UserSigner, over canonical
 * JSON bytes for typed payloads or over raw bytes. Equality and hashing use the session-derived
 * id, linked accounts and MFA methods.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.InternalMfaMethod
import io.lanvira.auth.internal.embeddedEthereumWalletAccounts
import io.lanvira.auth.internal.embeddedSolanaWalletAccounts
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEmbeddedWalletDetails
import io.lanvira.auth.internal.toLinkedAccount
import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.EmbeddedWalletManager
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletFactory
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWalletFactory
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.WalletApiPayload
import io.lanvira.wallet.webview.UserSigner
import kotlinx.serialization.KSerializer
import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

/**
 * internalAuthManager is supplied per instance through the assisted parameter, and the other
 * dependencies are injected. The Lazy dependencies are only resolved when a member that needs them
 * is first used.
 */
@Inject
internal class RealLanviraUser(
    @Assisted private val internalAuthManager: InternalAuthManager,
    private val embeddedEthereumWalletFactory: EmbeddedEthereumWalletFactory,
    private val embeddedSolanaWalletFactory: EmbeddedSolanaWalletFactory,
    private val embeddedWalletManager: EmbeddedWalletManager,
    private val walletMigration: WalletMigration,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfa: Lazy<LanviraUserMfa>,
    private val lazyUserSigner: Lazy<UserSigner>,
    private val lazyJsonCanonicalizer: Lazy<JsonCanonicalizer>,
) : LanviraUser {
    /**
     * The signer is resolved on first access, and every later read returns that same Lazy value.
     */
    private val userSigner: UserSigner
        get() = lazyUserSigner.value

    private val jsonCanonicalizer: JsonCanonicalizer
        get() = lazyJsonCanonicalizer.value

    override val mfa: LanviraUserMfa
        get() = lazyMfa.value

    /**
     * Without an authenticated session the id is an empty string rather than a failure, and
     * toString, equals and hashCode then work with that empty id.
     */
    override val id: String
        get() = internalAuthManager.authenticatedOrDefault({ authSession -> authSession.user.id }, { "" })

    /**
     * A new list is mapped from the session on every read, so two reads can differ if the session
     * changed in between.
     */
    override val linkedAccounts: List<LinkedAccount>
        get() = internalLinkedAccounts.map { it.toLinkedAccount() }

    override val mfaMethods: List<MfaMethod>
        get() = internalMfaMethods.map { it.toMfaMethod() }

    /**
     * This is null when no session is authenticated. toString shows only its first 10 characters.
     */
    override val identityToken: String?
        get() = internalAuthManager.authenticatedOrDefault({ it.identityToken }, { null })

    /**
     * An unauthenticated state yields an empty list, which in turn makes both embedded wallet
     * lists empty.
     */
    private val internalLinkedAccounts: List<InternalLinkedAccount>
        get() = internalAuthManager.authenticatedOrDefault({ authSession -> authSession.user.linkedAccounts }, { emptyList() })

    private val internalMfaMethods: List<InternalMfaMethod>
        get() = internalAuthManager.authenticatedOrDefault({ authSession -> authSession.user.mfaMethods }, { emptyList() })

    override val embeddedEthereumWallets: List<EmbeddedEthereumWallet>
        get() {
            // If no account provides primary wallet entropy info, the result is empty even when
            // wallet accounts exist. For example, two Ethereum accounts with a null primary still
            // give an empty list.
            val primaryEmbeddedWalletAccount = internalLinkedAccounts.primaryWalletForEntropyInfo()

            return primaryEmbeddedWalletAccount?.let { primaryWallet ->
                internalLinkedAccounts.embeddedEthereumWalletAccounts().map {
                    // The factory is called on each read, so every access returns new wallet
                    // objects built from the current session.
                    embeddedEthereumWalletFactory.create(it.toEmbeddedWalletDetails(primaryWallet))
                }
            } ?: emptyList()
        }

    override val embeddedSolanaWallets: List<EmbeddedSolanaWallet>
        get() {
            // This follows the same rule as the Ethereum list: a missing primary wallet gives an
            // empty list for any Solana accounts.
            val primaryEmbeddedWalletAccount = internalLinkedAccounts.primaryWalletForEntropyInfo()

            return primaryEmbeddedWalletAccount?.let { primaryWallet ->
                internalLinkedAccounts.embeddedSolanaWalletAccounts().map {
                    embeddedSolanaWalletFactory.create(it.toEmbeddedWalletDetails(primaryWallet))
                }
            } ?: emptyList()
        }

    override suspend fun refresh(): Result<Unit> {
        // The refreshed value is discarded by map, and only success or the failure is passed on.
        return internalAuthManager.refreshUser().map { }
    }

    override suspend fun getAccessToken(): Result<String> {
        // The token comes from whatever session refreshSessionIfNeeded returns, and a failure
        // there propagates unchanged.
        return internalAuthManager.refreshSessionIfNeeded().map { it.accessToken }
    }

    override suspend fun migrateWalletsIfNeeded(): Result<Unit> {
        return internalAuthManager.migrateWalletsIfNeeded()
    }

    /**
     * The serializer output is passed through jsonCanonicalizer before signing, so the signature
     * covers the canonical bytes. An encoding failure is returned without calling the signer.
     */
    override suspend fun <T> generateAuthorizationSignature(
        payload: WalletApiPayload<T>,
        serializer: KSerializer<WalletApiPayload<T>>,
    ): Result<String> {
        return jsonCanonicalizer.encode(serializer, payload).fold(
            onSuccess = { canonicalizedBytes ->
                userSigner.signature(canonicalizedBytes)
            },
            onFailure = { exception ->
                Result.failure(exception)
            },
        )
    }

    override suspend fun generateAuthorizationSignature(payload: ByteArray): Result<String> {
        // The bytes are signed exactly as given, with no canonicalization, so the caller decides
        // the byte form.
        return userSigner.signature(payload)
    }

    override suspend fun createEthereumWallet(allowAdditional: Boolean): Result<EmbeddedEthereumWallet> {
        // allowAdditional is passed straight through. A creation failure is returned as is, and
        // success continues in onWalletCreated with the Ethereum wallet list.
        return embeddedWalletManager.createEthereumWallet(allowAdditional)
            .fold(
                onSuccess = { newWalletAddress ->
                    onWalletCreated(newWalletAddress) { embeddedEthereumWallets }
                },
                onFailure = { exception -> Result.failure(exception) }
            )
    }

    override suspend fun createSolanaWallet(allowAdditional: Boolean): Result<EmbeddedSolanaWallet> {
        // This mirrors createEthereumWallet but looks the new address up among the Solana wallets.
        return embeddedWalletManager.createSolanaWallet(allowAdditional)
            .fold(
                onSuccess = { newWalletAddress ->
                    onWalletCreated(newWalletAddress) { embeddedSolanaWallets }
                },
                onFailure = { exception -> Result.failure(exception) }
            )
    }

    /**
     * getWallets is a lambda so that the list is built after the session refresh. Reading it
     * earlier would use the old linked accounts, which lack the new wallet. The return inside the
     * inline fold exits this function with a failure when the address is absent, and
     * connectWalletIfNeeded runs only once the wallet has been found.
     */
    private suspend fun <T : EmbeddedWallet> onWalletCreated(
        newWalletAddress: String,
        getWallets: () -> List<T>,
    ): Result<T> {
        lanviraLogger.info("New embedded wallet created. Wallet address: $newWalletAddress")

        // The refresh is required because wallets are derived from the session's linked accounts.
        // Without it the new address would not appear, and the lookup would fail.
        return internalAuthManager.refreshSession().fold(
            onSuccess = { session ->
                val newEmbeddedWallet = getWallets().find { it.address == newWalletAddress }
                    ?: return Result.failure(
                        EmbeddedWalletException("Failed to create embedded wallet.")
                    )

                embeddedWalletManager.connectWalletIfNeeded()

                Result.success(newEmbeddedWallet)
            },
            onFailure = { exception -> Result.failure(exception) },
        )
    }

    /**
     * super resolves to Any.toString, which prints the class name and the hex of hashCode(). Since
     * hashCode is overridden below, the Instance line reflects the user's content rather than
     * object identity.
     */
    override fun toString(): String {
        val defaultToString = super.toString()

        return """
    LanviraUser(
      ID: '$id',

      Linked Accounts:
      ${linkedAccounts.map { it.prettyPrint() }},

      MFA Methods:
      ${mfaMethods.map { it.prettyPrint() }},

      Instance: $defaultToString,

      Identity Token: ${identityToken?.take(10)?.let { "$it..." } ?: "None"}
    )
    """.trimIndent()
    }

    /**
     * The when is used as an expression and must cover every LinkedAccount subtype, so adding a
     * subtype needs a new branch here. Null fields print as "N/A", and trimIndent strips the
     * shared indentation of each block.
     */
    private fun LinkedAccount.prettyPrint(): String {
        return when (this) {
            is LinkedAccount.CustomAuth -> {
                """
        
        CustomAuth(
          User id: $customUserId 
        )
         
      """.trimIndent()
            }
            is LinkedAccount.GoogleOAuthAccount -> {
                """
        
        GoogleOAuth(
          Subject: $subject
          Email: $email
          Name: ${name ?: "N/A"}
          First Verified At: $firstVerifiedAt
          Latest Verified At: $latestVerifiedAt
        )
         
      """.trimIndent()
            }
            is LinkedAccount.TwitterOAuthAccount -> {
                """
        
        TwitterOAuth(
          Subject: $subject
          Username: $username
          Name: ${name ?: "N/A"}
          Email: ${email ?: "N/A"}
          Profile Picture URL: ${profilePictureUrl ?: "N/A"}
          First Verified At: $firstVerifiedAt
          Latest Verified At: $latestVerifiedAt
        )
         
      """.trimIndent()
            }
            is LinkedAccount.DiscordOAuthAccount -> {
                """
        
        DiscordOAuth(
          Subject: $subject
          Username: $username
          Email: ${email ?: "N/A"}
          First Verified At: $firstVerifiedAt
          Latest Verified At: $latestVerifiedAt
        )
         
      """.trimIndent()
            }
            is LinkedAccount.EmailAccount -> {
                """
        
        Email(
          address: $emailAddress 
        )
         
      """.trimIndent()
            }
            is LinkedAccount.EmbeddedEthereumWalletAccount -> {
                """
        
        EthereumWallet(
          id=$id,
          address=$address,
          hdWalletIndex=$hdWalletIndex,
          chainId=$chainId,
          recoveryMethod=$recoveryMethod,
          imported=$imported
        )
        
      """.trimIndent()
            }
            is LinkedAccount.EmbeddedSolanaWalletAccount -> {
                """
        
        SolanaWallet(
          id=$id,
          address=$address,
          hdWalletIndex=$hdWalletIndex,
          chainId=$chainId,
          recoveryMethod=$recoveryMethod,
          imported=$imported
        )
        
      """.trimIndent()
            }
            is LinkedAccount.ExternalWalletAccount -> {
                """
        
        ExternalWallet(
          address=$address,
          chainId=$chainId,
          chainType=${chainType.name},
          recoveryMethod=$connectorType
        )
        
      """.trimIndent()
            }
            is LinkedAccount.PhoneAccount -> {
                """

        SMS(
          phoneNumber: $phoneNumber,
        )

      """.trimIndent()
            }
            is LinkedAccount.TelegramAccount -> {
                """

        Telegram(
          Telegram User ID: $telegramUserId
          First Name: ${firstName ?: "N/A"}
          Username: ${username ?: "N/A"}
          First Verified At: ${firstVerifiedAt ?: "N/A"}
          Latest Verified At: ${latestVerifiedAt ?: "N/A"}
        )

      """.trimIndent()
            }
            is LinkedAccount.PasskeyAccount -> {
                """

        Passkey(
          Credential ID: $credentialId
          Authenticator Name: ${authenticatorName ?: "N/A"}
          Created With Browser: ${createdWithBrowser ?: "N/A"}
          Created With OS: ${createdWithOs ?: "N/A"}
          Created With Device: ${createdWithDevice ?: "N/A"}
          Public Key: ${publicKey ?: "N/A"}
          Enrolled In MFA: $enrolledInMfa
          Verified At: $verifiedAt
          First Verified At: ${firstVerifiedAt ?: "N/A"}
          Latest Verified At: ${latestVerifiedAt ?: "N/A"}
        )

      """.trimIndent()
            }
        }
    }

    /**
     * Each MFA method prints only its verification time. As with linked accounts, every MfaMethod
     * subtype needs a branch here.
     */
    private fun MfaMethod.prettyPrint(): String {
        return when (this) {
            is MfaMethod.Sms -> {
                """

        SMS MFA(
          Verified At: $verifiedAt
        )

      """.trimIndent()
            }
            is MfaMethod.Totp -> {
                """

        TOTP MFA(
          Verified At: $verifiedAt
        )

      """.trimIndent()
            }
            is MfaMethod.Passkey -> {
                """

        Passkey MFA(
          Verified At: $verifiedAt
        )

      """.trimIndent()
            }
        }
    }

    /**
     * Two instances are equal when the session-derived id, linked accounts and MFA methods match.
     * This means two unauthenticated users compare equal, with an empty id and empty lists. The
     * result can change after a session refresh.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is RealLanviraUser) return false
        return this.id == other.id && 
               this.linkedAccounts == other.linkedAccounts && 
               this.mfaMethods == other.mfaMethods
    }


    @Suppress("MissingOverride")
    override fun hashCode(): Int {
        // The hash is built from the same three values as equals, so equal users hash alike. For
        // example, id hash h, then 31·h plus the accounts hash, then 31 times that plus the
        // methods hash.
        var result = id.hashCode()
        // Since these values are read from the live session, the hash changes when the session
        // does, and a user stored as a hash key may not be found afterwards.
        result = 31 * result + linkedAccounts.hashCode()
        result = 31 * result + mfaMethods.hashCode()
        return result
    }
}
