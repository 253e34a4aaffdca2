package io.lanvira.auth.internal

/**
 * The user of the session as the service returned it.
 */
public data class InternalLanviraUser(
    val id: String,
    val linkedAccounts: List<InternalLinkedAccount>,
    val mfaMethods: List<InternalMfaMethod>,
) {
    /**
     * The linked email address, if any (an update replaces it).
     */
    val emailAddress: String?
        get() = linkedAccounts.filterIsInstance<InternalLinkedAccount.EmailAccount>().firstOrNull()?.email

    val phoneNumber: String?
        get() = linkedAccounts.filterIsInstance<InternalLinkedAccount.PhoneAccount>().firstOrNull()?.phoneNumber
}

public sealed class InternalMfaMethod {
    public data class Sms(val verifiedAt: Long) : InternalMfaMethod()

    public data class Totp(val verifiedAt: Long) : InternalMfaMethod()

    public data class Passkey(val verifiedAt: Long) : InternalMfaMethod()
}
