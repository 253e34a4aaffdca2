package io.lanvira.auth

/**
 * A sign-in or session call that failed on the SDK's side (no email given, no session, a
 * cancelled passkey or OAuth flow…).
 */
public class AuthenticationException(message: String) : Exception(message)

/**
 * Linking an account that already belongs to another user: [nonce] lets the app move it over with
 * the transfer calls.
 */
public class AccountTransferRequiredException(
    val nonce: String,
    val conflictingUser: ConflictingUserMetadata,
) : Exception("Account transfer required")

/**
 * The service asked the SDK to drop the session (session_update_action "clear"): the user is
 * logged out.
 */
public class SessionClearedException(message: String) : Exception(message)
