/*
 * Helpers over a user's linked accounts for the wallet code. They pick out embedded Ethereum and
 * Solana wallet accounts and find each chain's primary wallet and the wallet that supplies
 * entropy. They tell from recoveryMethod whether a wallet runs in the service's enclave or on the
 * device, and turn an account into EmbeddedWalletDetails. Most extensions have a plain twin that
 * takes the list as an argument, and toLinkedAccount converts any internal account into its public
 * LinkedAccount.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.LinkedAccount
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.LanviraStack

/**
 * The recovery method of a wallet whose key the service holds in its secure enclave (the TEE
 * stack); every other embedded wallet is run on the device, in the embedded-wallet page.
 */
public const val TEE_RECOVERY_METHOD: String = "user-controlled-server-wallet"

/**
 * filterIsInstance keeps list order and yields an empty list when the user has no such wallet.
 */
public fun List<InternalLinkedAccount>.embeddedEthereumWalletAccounts(): List<InternalLinkedAccount.EmbeddedEthereumWalletAccount> =
    filterIsInstance<InternalLinkedAccount.EmbeddedEthereumWalletAccount>()

@JvmName("embeddedEthereumWalletAccountsOf")
public fun embeddedEthereumWalletAccounts(linkedAccounts: List<InternalLinkedAccount>): List<InternalLinkedAccount.EmbeddedEthereumWalletAccount> =
    linkedAccounts.embeddedEthereumWalletAccounts()

public fun List<InternalLinkedAccount>.embeddedSolanaWalletAccounts(): List<InternalLinkedAccount.EmbeddedSolanaWalletAccount> =
    filterIsInstance<InternalLinkedAccount.EmbeddedSolanaWalletAccount>()

@JvmName("embeddedSolanaWalletAccountsOf")
public fun embeddedSolanaWalletAccounts(linkedAccounts: List<InternalLinkedAccount>): List<InternalLinkedAccount.EmbeddedSolanaWalletAccount> =
    linkedAccounts.embeddedSolanaWalletAccounts()

/**
 * The primary (hdWalletIndex 0, not imported) wallet of each chain.
 */
public fun primaryEthereumWalletAccountOrNull(linkedAccounts: List<InternalLinkedAccount>): InternalLinkedAccount.EmbeddedEthereumWalletAccount? =
    linkedAccounts.embeddedEthereumWalletAccounts().firstOrNull { it.hdWalletIndex == 0 && !it.imported }

/**
 * firstOrNull returns the first match in list order, so of two non-imported index-0 Solana wallets
 * the earlier one wins. An imported wallet at index 0 is skipped, and null comes back when nothing
 * matches.
 */
public fun primarySolanaWalletAccountOrNull(linkedAccounts: List<InternalLinkedAccount>): InternalLinkedAccount.EmbeddedSolanaWalletAccount? =
    linkedAccounts.embeddedSolanaWalletAccounts().firstOrNull { it.hdWalletIndex == 0 && !it.imported }

/**
 * The wallet whose entropy (seed) the user's other embedded wallets derive from: the primary
 * Ethereum wallet, else the primary Solana one.
 */
public fun List<InternalLinkedAccount>.primaryWalletForEntropyInfo(): InternalLinkedAccount.EmbeddedWalletAccount? =
    primaryEthereumWalletAccountOrNull(this) ?: primarySolanaWalletAccountOrNull(this)

@JvmName("primaryWalletForEntropyInfoOf")
public fun primaryWalletForEntropyInfo(linkedAccounts: List<InternalLinkedAccount>): InternalLinkedAccount.EmbeddedWalletAccount? =
    linkedAccounts.primaryWalletForEntropyInfo()

/**
 * Only an exact match of TEE_RECOVERY_METHOD gives TEE; a null or any other recoveryMethod falls
 * to OnDevice.
 */
public fun InternalLinkedAccount.EmbeddedWalletAccount.getLanviraStack(): LanviraStack =
    if (recoveryMethod == TEE_RECOVERY_METHOD) LanviraStack.TEE else LanviraStack.OnDevice

@JvmName("getLanviraStackOf")
public fun getLanviraStack(account: InternalLinkedAccount.EmbeddedWalletAccount): LanviraStack = account.getLanviraStack()

/**
 * The wallet's details for the wallet calls; [rawWallet] is the wallet its entropy comes from.
 */
public fun InternalLinkedAccount.EmbeddedWalletAccount.toEmbeddedWalletDetails(rawWallet: InternalLinkedAccount.EmbeddedWalletAccount): EmbeddedWalletDetails =
    EmbeddedWalletDetails(
        id = walletId,
        address = address,
        chainId = chainId,
        chainType = chainType,
        hdWalletIndex = hdWalletIndex,
        imported = imported,
        lanviraStack = getLanviraStack(),
        entropyWalletDetails = rawWallet.toEntropyWalletDetails(),
    )

/**
 * entropyId and address are both the wallet's own address, and the verifier string follows its
 * chain, so the entropy source is identified by address alone.
 */
public fun InternalLinkedAccount.EmbeddedWalletAccount.toEntropyWalletDetails(): EmbeddedWalletDetails.EntropyWalletDetails =
    EmbeddedWalletDetails.EntropyWalletDetails(
        entropyId = address,
        entropyIdVerifier = if (this is InternalLinkedAccount.EmbeddedSolanaWalletAccount) "solana-address-verifier" else "ethereum-address-verifier",
        address = address,
    )

/**
 * Any embedded account that is not Solana counts as Ethereum; the sealed EmbeddedWalletAccount has
 * only these two subclasses.
 */
private val InternalLinkedAccount.EmbeddedWalletAccount.chainType: io.lanvira.wallet.ChainType
    get() = if (this is InternalLinkedAccount.EmbeddedSolanaWalletAccount) io.lanvira.wallet.ChainType.Solana else io.lanvira.wallet.ChainType.Ethereum

/**
 * The when covers every variant. EmbeddedWalletAccount needs no branch of its own, because it is
 * sealed and its two subclasses each have one. Wallet timestamps, Telegram's lastName and
 * photoUrl, and an external wallet's walletClientType and timestamps are dropped.
 */
public fun InternalLinkedAccount.toLinkedAccount(): LinkedAccount =
    when (this) {
        is InternalLinkedAccount.CustomAuth -> LinkedAccount.CustomAuth(customUserId, firstVerifiedAt, latestVerifiedAt)
        is InternalLinkedAccount.PhoneAccount -> LinkedAccount.PhoneAccount(phoneNumber)
        is InternalLinkedAccount.EmailAccount -> LinkedAccount.EmailAccount(email)
        is InternalLinkedAccount.GoogleOAuthAccount -> LinkedAccount.GoogleOAuthAccount(subject, email, name, firstVerifiedAt, latestVerifiedAt)
        is InternalLinkedAccount.TwitterOAuthAccount ->
            LinkedAccount.TwitterOAuthAccount(subject, username, name, email, profilePictureUrl, firstVerifiedAt, latestVerifiedAt)
        is InternalLinkedAccount.DiscordOAuthAccount -> LinkedAccount.DiscordOAuthAccount(subject, username, email, firstVerifiedAt, latestVerifiedAt)
        is InternalLinkedAccount.TelegramAccount -> LinkedAccount.TelegramAccount(telegramUserId, firstName, username, firstVerifiedAt, latestVerifiedAt)
        is InternalLinkedAccount.PasskeyAccount ->
            LinkedAccount.PasskeyAccount(
                credentialId, authenticatorName, createdWithBrowser, createdWithOs, createdWithDevice, publicKey,
                enrolledInMfa, verifiedAt, firstVerifiedAt, latestVerifiedAt,
            )
        is InternalLinkedAccount.ExternalWalletAccount -> LinkedAccount.ExternalWalletAccount(address, chainId, chainType, connectorType)
        is InternalLinkedAccount.EmbeddedEthereumWalletAccount ->
            LinkedAccount.EmbeddedEthereumWalletAccount(walletId, address, hdWalletIndex, chainId, recoveryMethod, imported)
        is InternalLinkedAccount.EmbeddedSolanaWalletAccount ->
            LinkedAccount.EmbeddedSolanaWalletAccount(walletId, address, hdWalletIndex, chainId, recoveryMethod, imported)
    }
