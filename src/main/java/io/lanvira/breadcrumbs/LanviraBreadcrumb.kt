package io.lanvira.breadcrumbs

/**
 * A step the SDK records for the app's own diagnostics: what happened (event, e.g.
 * "auth.session_restore.failed"), when (timestamp, epoch milliseconds) and its details.
 */
public interface LanviraBreadcrumb {
    val event: String
    val timestamp: Long
    val data: Map<String, String>
}

/**
 * Sign-in steps (session restore).
 */
public interface AuthBreadcrumb : LanviraBreadcrumb

/**
 * Wallet steps (create, migrate, page calls).
 */
public interface WalletBreadcrumb : LanviraBreadcrumb
