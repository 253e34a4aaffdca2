/*
 * Models each kind of account the service can link to a user, one data class per kind with its own
 * fields. Embedded Ethereum and Solana wallets share the sealed EmbeddedWalletAccount, whose
 * abstract members let the wallet helpers handle both chains in one code path. toLinkedAccount
 * maps every variant to its public LinkedAccount.
 */
package io.lanvira.auth.internal

import io.lanvira.wallet.ChainType

/**
 * A linked account of the session's user (LanviraUserResponse.toInternalLanviraUser). Timestamps
 * are epoch seconds.
 */
public sealed class InternalLinkedAccount {
    public data class CustomAuth(
        val customUserId: String,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : InternalLinkedAccount()

    public data class PhoneAccount(val phoneNumber: String) : InternalLinkedAccount()

    /**
     * The field is email here but emailAddress in LinkedAccount; InternalLanviraUser.emailAddress
     * reads the first of these.
     */
    public data class EmailAccount(val email: String) : InternalLinkedAccount()

    public data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String?,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : InternalLinkedAccount()

    public data class TwitterOAuthAccount(
        val subject: String,
        val username: String?,
        val name: String?,
        val email: String?,
        val profilePictureUrl: String?,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : InternalLinkedAccount()

    public data class DiscordOAuthAccount(
        val subject: String,
        val username: String?,
        val email: String?,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : InternalLinkedAccount()

    /**
     * lastName and photoUrl are kept here but not passed to the public TelegramAccount.
     */
    public data class TelegramAccount(
        val telegramUserId: String,
        val firstName: String?,
        val lastName: String?,
        val username: String?,
        val photoUrl: String?,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : InternalLinkedAccount()

    public data class PasskeyAccount(
        val credentialId: String,
        val authenticatorName: String?,
        val createdWithBrowser: String?,
        val createdWithOs: String?,
        val createdWithDevice: String?,
        val publicKey: String?,
        val enrolledInMfa: Boolean,
        val verifiedAt: Long,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : InternalLinkedAccount()

    /**
     * chainType is required while chainId may be null; walletClientType and the timestamps stay
     * internal.
     */
    public data class ExternalWalletAccount(
        val address: String,
        val chainType: ChainType,
        val chainId: String?,
        val walletClientType: String?,
        val connectorType: String?,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : InternalLinkedAccount()

    /**
     * A wallet the service keeps for the user. hdWalletIndex 0 is the user's primary wallet of its
     * chain; an imported wallet has its own key.
     */
    public sealed class EmbeddedWalletAccount : InternalLinkedAccount() {
        // walletId may be null and becomes EmbeddedWalletDetails.id and LinkedAccount's id as is.
        abstract val walletId: String?
        abstract val address: String
        // chainId is copied unchanged, null included, into the wallet details.
        abstract val chainId: String?
        abstract val recoveryMethod: String?
        abstract val hdWalletIndex: Int
        // An imported wallet never counts as primary, even at hdWalletIndex 0.
        abstract val imported: Boolean
    }

    /**
     * Only the Ethereum wallet carries verification times, and they are not copied to the public
     * account.
     */
    public data class EmbeddedEthereumWalletAccount(
        override val walletId: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : EmbeddedWalletAccount()

    /**
     * Same fields as the Ethereum wallet minus the timestamps; its chain type and entropy verifier
     * are derived from this class.
     */
    public data class EmbeddedSolanaWalletAccount(
        override val walletId: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
    ) : EmbeddedWalletAccount()
}
