/*
 * Describes the user JSON the service returns and the two envelopes around it. Accounts and MFA
 * methods are sealed hierarchies, picked by matching the type value against each subclass's
 * SerialName. UnknownAccount and UnknownMfaMethod have no SerialName and are reached through the
 * deserializer's fallback. A sign-in or refresh answer decodes as RawAuthSessionResponse, and a
 * users/me answer as RefreshUserResponse.
 */
package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user as the service returns it (users/me, sign-in, link, unlink, update, transfer). JSON
 * names are snake_case (RealAuthSessionResponseDeserializer); accounts and MFA methods carry their
 * kind in "type".
 */
@Serializable
public data class LanviraUserResponse(
    val id: String,
    val linkedAccounts: List<LinkedAccountResponse> = emptyList(),
    val mfaMethods: List<MfaMethodResponse> = emptyList(),
)

/**
 * A property without a default is required. A linked account missing one fails the whole decode,
 * which the deserializer turns into a null answer rather than one dropped account.
 */
@Serializable
public sealed class LinkedAccountResponse {
    @Serializable
    @SerialName("custom_auth")
    public data class CustomAuth(
        val customUserId: String,
        val firstVerifiedAt: Long? = null,
        val latestVerifiedAt: Long? = null,
    ) : LinkedAccountResponse()

    /**
     * address is the only required field; id here belongs to the wallet account, not to the user.
     */
    @Serializable
    @SerialName("wallet")
    public data class WalletAccount(
        val isLanviraWallet: Boolean = false,
        val id: String? = null,
        val address: String,
        val chainType: String? = null,
        val chainId: String? = null,
        val walletClientType: String? = null,
        val connectorType: String? = null,
        val recoveryMethod: String? = null,
        val hdWalletIndex: Int? = null,
        val imported: Boolean? = null,
        val firstVerifiedAt: Long? = null,
        val latestVerifiedAt: Long? = null,
    ) : LinkedAccountResponse()

    /**
     * Phone and email accounts carry only the number or address, under phone_number or
     * email_address.
     */
    @Serializable
    @SerialName("phone")
    public data class PhoneNumberAccount(val phoneNumber: String) : LinkedAccountResponse()

    @Serializable
    @SerialName("email")
    public data class EmailAddressAccount(val emailAddress: String) : LinkedAccountResponse()

    /**
     * Google is the only OAuth kind here whose email is required.
     */
    @Serializable
    @SerialName("google_oauth")
    public data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String? = null,
        val firstVerifiedAt: Long? = null,
        val latestVerifiedAt: Long? = null,
    ) : LinkedAccountResponse()

    @Serializable
    @SerialName("twitter_oauth")
    public data class TwitterOAuthAccount(
        val subject: String,
        val username: String? = null,
        val name: String? = null,
        val email: String? = null,
        val profilePictureUrl: String? = null,
        val firstVerifiedAt: Long? = null,
        val latestVerifiedAt: Long? = null,
    ) : LinkedAccountResponse()

    @Serializable
    @SerialName("discord_oauth")
    public data class DiscordOAuthAccount(
        val subject: String,
        val username: String? = null,
        val email: String? = null,
        val firstVerifiedAt: Long? = null,
        val latestVerifiedAt: Long? = null,
    ) : LinkedAccountResponse()

    /**
     * Telegram accounts are keyed by telegram_user_id rather than subject.
     */
    @Serializable
    @SerialName("telegram")
    public data class TelegramAccount(
        val telegramUserId: String,
        val firstName: String? = null,
        val lastName: String? = null,
        val username: String? = null,
        val photoUrl: String? = null,
        val firstVerifiedAt: Long? = null,
        val latestVerifiedAt: Long? = null,
    ) : LinkedAccountResponse()

    /**
     * verifiedAt is required while the other times are optional, so one passkey entry without
     * verified_at makes the whole user undecodable. enrolledInMfa is false when it is absent.
     */
    @Serializable
    @SerialName("passkey")
    public data class PasskeyAccount(
        val credentialId: String,
        val authenticatorName: String? = null,
        val createdWithBrowser: String? = null,
        val createdWithOs: String? = null,
        val createdWithDevice: String? = null,
        val publicKey: String? = null,
        val enrolledInMfa: Boolean = false,
        val verifiedAt: Long,
        val firstVerifiedAt: Long? = null,
        val latestVerifiedAt: Long? = null,
    ) : LinkedAccountResponse()

    /**
     * An account kind this SDK does not know; dropped from the user.
     */
    @Serializable
    public data object UnknownAccount : LinkedAccountResponse()
}

/**
 * The type value names the factor; for example, {"type":"totp","verified_at":…} decodes as Totp.
 * Each known method requires verified_at.
 */
@Serializable
public sealed class MfaMethodResponse {
    @Serializable
    @SerialName("sms")
    public data class Sms(val verifiedAt: Long) : MfaMethodResponse()

    @Serializable
    @SerialName("totp")
    public data class Totp(val verifiedAt: Long) : MfaMethodResponse()

    @Serializable
    @SerialName("passkey")
    public data class Passkey(val verifiedAt: Long) : MfaMethodResponse()

    /**
     * This method is produced only by the deserializer's default for a type value that no subclass
     * names.
     */
    @Serializable
    public data object UnknownMfaMethod : MfaMethodResponse()
}

/**
 * A sign-in or refresh answer: the user and, by session_update_action ("set", "ignore",
 * "clear"), the tokens to keep.
 */
@Serializable
public data class RawAuthSessionResponse(
    val user: LanviraUserResponse? = null,
    val token: String? = null,
    val refreshToken: String? = null,
    val identityToken: String? = null,
    val sessionUpdateAction: String,
)

/**
 * The answer of users/me.
 */
@Serializable
public data class RefreshUserResponse(
    val user: LanviraUserResponse,
    val identityToken: String? = null,
)
