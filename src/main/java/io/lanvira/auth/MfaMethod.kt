/*
 * Public copies of InternalMfaMethod, so app code sees the same three factors.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalMfaMethod

/**
 * A second factor the user has enrolled; verifiedAt is when (epoch seconds).
 */
public sealed class MfaMethod {
    public data class Sms(val verifiedAt: Long) : MfaMethod()

    public data class Totp(val verifiedAt: Long) : MfaMethod()

    public data class Passkey(val verifiedAt: Long) : MfaMethod()
}

/**
 * Maps each kind one to one and keeps verifiedAt; the exhaustive when fails to compile until a new
 * internal kind is mapped.
 */
internal fun InternalMfaMethod.toMfaMethod(): MfaMethod =
    when (this) {
        is InternalMfaMethod.Sms -> MfaMethod.Sms(verifiedAt)
        is InternalMfaMethod.Totp -> MfaMethod.Totp(verifiedAt)
        is InternalMfaMethod.Passkey -> MfaMethod.Passkey(verifiedAt)
    }
