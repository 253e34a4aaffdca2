package io.lanvira.auth.otp

/**
 * Where a one-time code is sent: an email address or a phone number.
 */
public sealed class OtpRequestType {
    public data class Email(val value: String) : OtpRequestType()

    public data class Phone(val value: String) : OtpRequestType()
}
