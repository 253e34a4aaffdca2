/*
 * Converts a backend user response into the internal user model that the session layer works with.
 * The user's id is copied as is. Linked accounts and MFA methods each run through a private
 * converter, and mapNotNull filters out the null results, so entries with no internal form are
 * dropped. Wallet accounts branch on isLanviraWallet: embedded wallets need an HD wallet index and
 * take their Solana or Ethereum type from the raw chain string, while external wallets turn that
 * string into a ChainType. All of these functions are plain mappings with no shared state.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.InternalMfaMethod
import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.session.LinkedAccountResponse
import io.lanvira.auth.session.MfaMethodResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.wallet.ChainType

/**
 * Each account and MFA method is converted on its own and the order of the survivors is kept; if
 * every entry maps to null, the internal lists are empty rather than null.
 */
internal fun LanviraUserResponse.toInternalLanviraUser(): InternalLanviraUser =
    InternalLanviraUser(
        id = id,
        linkedAccounts = linkedAccounts.mapNotNull { it.toInternalLinkedAccount() },
        mfaMethods = mfaMethods.mapNotNull { it.toInternalMfaMethod() },
    )

/**
 * Returns null for accounts that are left out: UnknownAccount, and Lanvira wallets that have no
 * hdWalletIndex. Every other account type maps one-to-one.
 */
private fun LinkedAccountResponse.toInternalLinkedAccount(): InternalLinkedAccount? =
    when (this) {
        is LinkedAccountResponse.CustomAuth ->
            InternalLinkedAccount.CustomAuth(
                customUserId = this.customUserId,
                firstVerifiedAt = firstVerifiedAt,
                latestVerifiedAt = latestVerifiedAt,
            )

        is LinkedAccountResponse.WalletAccount ->
            if (this.isLanviraWallet) this.toInternalEmbeddedWalletOrNull()
            else this.toExternalWalletAccount()

        is LinkedAccountResponse.PhoneNumberAccount ->
            InternalLinkedAccount.PhoneAccount(phoneNumber = phoneNumber)

        is LinkedAccountResponse.EmailAddressAccount ->
            InternalLinkedAccount.EmailAccount(email = emailAddress)

        is LinkedAccountResponse.GoogleOAuthAccount ->
            InternalLinkedAccount.GoogleOAuthAccount(
                subject = this.subject,
                email = this.email,
                name = this.name,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )

        is LinkedAccountResponse.TwitterOAuthAccount ->
            InternalLinkedAccount.TwitterOAuthAccount(
                subject = this.subject,
                username = this.username,
                name = this.name,
                email = this.email,
                profilePictureUrl = this.profilePictureUrl,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )

        is LinkedAccountResponse.DiscordOAuthAccount ->
            InternalLinkedAccount.DiscordOAuthAccount(
                subject = this.subject,
                username = this.username,
                email = this.email,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )

        is LinkedAccountResponse.TelegramAccount ->
            InternalLinkedAccount.TelegramAccount(
                telegramUserId = this.telegramUserId,
                firstName = this.firstName,
                lastName = this.lastName,
                username = this.username,
                photoUrl = this.photoUrl,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )

        is LinkedAccountResponse.PasskeyAccount ->
            InternalLinkedAccount.PasskeyAccount(
                credentialId = this.credentialId,
                authenticatorName = this.authenticatorName,
                createdWithBrowser = this.createdWithBrowser,
                createdWithOs = this.createdWithOs,
                createdWithDevice = this.createdWithDevice,
                publicKey = this.publicKey,
                enrolledInMfa = this.enrolledInMfa,
                verifiedAt = this.verifiedAt,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )

        is LinkedAccountResponse.UnknownAccount -> null
    }

/**
 * External wallets keep the wallet client and connector fields and both verification timestamps,
 * but carry no wallet id, recovery method or HD index.
 */
private fun LinkedAccountResponse.WalletAccount.toExternalWalletAccount(): InternalLinkedAccount.ExternalWalletAccount =
    InternalLinkedAccount.ExternalWalletAccount(
        address = this.address,
        chainType = this.chainType.chainTypeConverter(),
        chainId = this.chainId,
        walletClientType = this.walletClientType,
        connectorType = this.connectorType,
        firstVerifiedAt = this.firstVerifiedAt,
        latestVerifiedAt = this.latestVerifiedAt,
    )

/**
 * Returns the embedded Solana or Ethereum variant; both carry the wallet id, recovery method and
 * HD index that external wallets lack.
 */
private fun LinkedAccountResponse.WalletAccount.toInternalEmbeddedWalletOrNull(): InternalLinkedAccount.EmbeddedWalletAccount? {
    // Embedded wallets without an HD wallet index are skipped.
    val hdWalletIndex = this.hdWalletIndex ?: return null
    // The raw chain type is compared exactly, so only the lowercase string "solana" selects this
    // branch; any other value, including null or "Solana", produces an Ethereum embedded wallet.
    return if (this.chainType == "solana") {
        // The Solana variant takes no verification timestamps, so firstVerifiedAt and
        // latestVerifiedAt from the response are not carried over.
        InternalLinkedAccount.EmbeddedSolanaWalletAccount(
            walletId = this.id,
            address = this.address,
            chainId = this.chainId,
            recoveryMethod = this.recoveryMethod,
            hdWalletIndex = hdWalletIndex.toInt(),
            imported = imported ?: false,
        )
    } else {
        // A missing imported flag becomes false here, the same as in the Solana branch.
        InternalLinkedAccount.EmbeddedEthereumWalletAccount(
            walletId = this.id,
            address = this.address,
            chainId = this.chainId,
            recoveryMethod = this.recoveryMethod,
            hdWalletIndex = hdWalletIndex.toInt(),
            imported = imported ?: false,
            firstVerifiedAt = this.firstVerifiedAt,
            latestVerifiedAt = this.latestVerifiedAt,
        )
    }
}

/**
 * Matching ignores case and falls back to Ethereum: "SOLANA" becomes ChainType.Solana, while null
 * or "cosmos" become ChainType.Ethereum.
 */
private fun String?.chainTypeConverter(): ChainType =
    when (this?.lowercase()) {
        "ethereum" -> ChainType.Ethereum
        "solana" -> ChainType.Solana
        else -> ChainType.Ethereum
    }

/**
 * Unknown MFA methods return null and are dropped by toInternalLanviraUser.
 */
private fun MfaMethodResponse.toInternalMfaMethod(): InternalMfaMethod? =
    when (this) {
        is MfaMethodResponse.Sms -> InternalMfaMethod.Sms(verifiedAt = this.verifiedAt)
        is MfaMethodResponse.Totp -> InternalMfaMethod.Totp(verifiedAt = this.verifiedAt)
        is MfaMethodResponse.Passkey -> InternalMfaMethod.Passkey(verifiedAt = this.verifiedAt)
        is MfaMethodResponse.UnknownMfaMethod -> null
    }
