/*
 * Mirrors InternalLinkedAccount for the app; toLinkedAccount builds one of these from each
 * internal variant by positional constructor calls. Some internal fields are not exposed: a
 * Telegram account's lastName and photoUrl, an external wallet's walletClientType and timestamps,
 * and the timestamps of embedded wallets.
 */
package io.lanvira.auth

import io.lanvira.wallet.ChainType

/**
 * An account linked to the user, as the app sees it (LanviraUser.linkedAccounts). Timestamps are
 * epoch seconds.
 */
public sealed class LinkedAccount {
    public data class CustomAuth(
        val customUserId: String,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : LinkedAccount()

    public data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String?,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : LinkedAccount()

    public data class TwitterOAuthAccount(
        val subject: String,
        val username: String?,
        val name: String?,
        val email: String?,
        val profilePictureUrl: String?,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : LinkedAccount()

    public data class DiscordOAuthAccount(
        val subject: String,
        val username: String?,
        val email: String?,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : LinkedAccount()

    /**
     * Filled from InternalLinkedAccount.EmailAccount.email.
     */
    public data class EmailAccount(val emailAddress: String) : LinkedAccount()

    public data class PhoneAccount(val phoneNumber: String) : LinkedAccount()

    /**
     * id comes from the internal walletId and may be null. The parameter order here puts
     * hdWalletIndex before chainId, which differs from the internal class, so a new field must
     * match toLinkedAccount's positional call.
     */
    public data class EmbeddedEthereumWalletAccount(
        val id: String?,
        val address: String,
        val hdWalletIndex: Int,
        val chainId: String?,
        val recoveryMethod: String?,
        val imported: Boolean,
    ) : LinkedAccount()

    public data class EmbeddedSolanaWalletAccount(
        val id: String?,
        val address: String,
        val hdWalletIndex: Int,
        val chainId: String?,
        val recoveryMethod: String?,
        val imported: Boolean,
    ) : LinkedAccount()

    /**
     * chainType is not nullable, so every external wallet names its chain, while chainId may be
     * missing.
     */
    public data class ExternalWalletAccount(
        val address: String,
        val chainId: String?,
        val chainType: ChainType,
        val connectorType: String?,
    ) : LinkedAccount()

    public data class TelegramAccount(
        val telegramUserId: String,
        val firstName: String?,
        val username: String?,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : LinkedAccount()

    /**
     * verifiedAt is always set, unlike the first and latest verification times.
     */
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
    ) : LinkedAccount()
}
