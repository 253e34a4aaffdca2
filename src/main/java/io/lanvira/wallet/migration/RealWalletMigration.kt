/*
 * Checks whether an authenticated user's embedded wallets still need moving to the TEE stack. If
 * they do, and the app config selects user-controlled server wallets, it delegates them through
 * the web view. migrateIfNeeded runs the cheap checks on local auth state first and loads the app
 * config only after that. It then delegates the non-imported group under the primary wallet in one
 * call, and each imported wallet that is still off TEE on its own. Both paths go through
 * delegateWallets, and the collected Results decide the outcome and which breadcrumb is emitted.
 */
package io.lanvira.wallet.migration

import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.EmbeddedWalletMode
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.getLanviraStack
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEmbeddedWalletDetails
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.WalletMigrationCompleted
import io.lanvira.breadcrumbs.WalletMigrationFailed
import io.lanvira.breadcrumbs.WalletMigrationStarted
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealWalletMigration(
    private val appConfigRepository: AppConfigRepository,
    private val lanviraLogger: LanviraLogger,
    private val internalAuthStateRepository: InternalAuthStateRepository,
    private val webViewHandler: WebViewHandler,
    private val webViewWalletConnector: WebViewWalletConnector,
    private val breadcrumbEmitter: BreadcrumbEmitter,
) : WalletMigration {

    override suspend fun migrateIfNeeded(): WalletMigrationResult {
        lanviraLogger.internal("WalletMigration: Checking if migration is needed")

        // Guard: user must be authenticated
        val authenticated = internalAuthStateRepository.internalAuthState.value as? InternalAuthState.Authenticated
            ?: run {
                lanviraLogger.error("WalletMigration: No authenticated user found")
                // A missing session gives NotRequired rather than Failure, so callers cannot tell
                // it apart from having nothing to migrate.
                return WalletMigrationResult.NotRequired
            }

        val user = authenticated.session.user
        val embeddedWallets = user.linkedAccounts.filterIsInstance<InternalLinkedAccount.EmbeddedWalletAccount>()

        // Non-imported wallets are delegated together under the primary wallet, while imported
        // wallets are delegated one by one.
        val (importedWallets, nonImportedWallets) = embeddedWallets.partition { it.imported }

        // Check if the primary wallet needs migrating
        val primaryEmbeddedWallet = primaryWalletForEntropyInfo(user.linkedAccounts)
        // With no primary wallet this is false, so non-imported wallets are then never delegated,
        // even if they are off TEE.
        val primaryWalletNeedsMigration = primaryEmbeddedWallet != null &&
            getLanviraStack(primaryEmbeddedWallet) != LanviraStack.TEE

        // all returns true on an empty list, so a user with no imported wallets counts as fully
        // migrated.
        val allImportedWalletsMigrated = importedWallets.all { getLanviraStack(it) == LanviraStack.TEE }
        val noMigrationNeeded = !primaryWalletNeedsMigration && allImportedWalletsMigrated

        if (noMigrationNeeded) {
            lanviraLogger.internal("WalletMigration: No wallets to migrate, skipping")
            return WalletMigrationResult.NotRequired
        }

        // Config loading happens only after a wallet is known to be off TEE. A load failure here
        // returns Failure without a breadcrumb, because WalletMigrationStarted has not been
        // emitted yet.
        val appConfig = appConfigRepository.loadAppConfig().getOrElse { error ->
            lanviraLogger.error("WalletMigration: Failed to load app config - ${error.message}")
            return WalletMigrationResult.Failure(
                EmbeddedWalletException("Failed to load app config, unable to determine app's execution environment"),
            )
        }

        // Any other mode returns NotRequired, even when wallets are still off TEE.
        val usesTeeStack = appConfig.embeddedWalletConfig.mode == EmbeddedWalletMode.UserControlledServerWalletsOnly

        if (!usesTeeStack) {
            lanviraLogger.internal("WalletMigration: App not configured for TEE stack, skipping")
            return WalletMigrationResult.NotRequired
        }

        breadcrumbEmitter.emit(WalletMigrationStarted())

        lanviraLogger.internal("WalletMigration: Starting migration for user ${user.id}")

        // Get access token once for all delegations
        val accessToken = authenticated.session.accessToken

        // These sizes count every non-imported and every imported wallet, including those already
        // on TEE.
        lanviraLogger.internal("WalletMigration: Found ${nonImportedWallets.size} embedded wallets and ${importedWallets.size} imported wallets to migrate")

        val delegationResults = mutableListOf<Result<Unit>>()

        // The null check repeats what primaryWalletNeedsMigration implies, but it lets the
        // compiler smart-cast primaryEmbeddedWallet. The whole nonImportedWallets list is passed,
        // including wallets already on TEE.
        if (primaryWalletNeedsMigration && primaryEmbeddedWallet != null) {
            val delegationResult = migrateEmbeddedWallets(
                accessToken = accessToken,
                primaryWallet = primaryEmbeddedWallet,
                embeddedWalletsToMigrate = nonImportedWallets,
            )

            delegationResults.add(delegationResult)
        }

        if (!allImportedWalletsMigrated) {
            val importedWalletsNeedingMigration = importedWallets.filter { getLanviraStack(it) != LanviraStack.TEE }
            val delegationResult = migrateImportedWallets(accessToken, importedWalletsNeedingMigration)

            delegationResults.addAll(delegationResult)
        }

        // The primary group adds one result whatever its size. For example, a primary delegation
        // that succeeds, plus one imported wallet that fails to connect and one that delegates,
        // gives three results. That is successCount 2 and failureCount 1, so the outcome is
        // PartialFailure with "2 wallet(s) migrated to TEE, 1 failed".
        val successCount = delegationResults.count { it.isSuccess }
        val failureCount = delegationResults.count { it.isFailure }

        return when {
            failureCount > 0 -> {
                val error = EmbeddedWalletException("$successCount wallet(s) migrated to TEE, $failureCount failed")
                lanviraLogger.error("WalletMigration: ${error.message}")
                breadcrumbEmitter.emit(WalletMigrationFailed(error.message ?: error.toString(), successCount))

                // Failure is returned only when every recorded result failed.
                if (successCount == 0) {
                    WalletMigrationResult.Failure(
                        error = error,
                    )
                } else {
                    WalletMigrationResult.PartialFailure(
                        error = error,
                    )
                }
            }

            else -> {
                lanviraLogger.internal("WalletMigration: Migration completed successfully")
                breadcrumbEmitter.emit(WalletMigrationCompleted())
                WalletMigrationResult.Success
            }
        }
    }

    /**
     * Delegation waits until the primary wallet's web view connection succeeds. A connection error
     * is returned unchanged and delegation is skipped.
     */
    private suspend fun migrateEmbeddedWallets(
        accessToken: String,
        primaryWallet: InternalLinkedAccount.EmbeddedWalletAccount,
        embeddedWalletsToMigrate: List<InternalLinkedAccount.EmbeddedWalletAccount>,
    ): Result<Unit> {
        webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().onFailure { error ->
            return Result.failure(error)
        }

        // Group all wallets under a single primary and delegate in one call
        return delegateWallets(
            accessToken = accessToken,
            rootWallet = primaryWallet,
            delegatedWallets = embeddedWalletsToMigrate,
        )
    }

    private suspend fun migrateImportedWallets(
        accessToken: String,
        importedWalletsToMigrate: List<InternalLinkedAccount.EmbeddedWalletAccount>,
    ): List<Result<Unit>> {
        val delegationResults = mutableListOf<Result<Unit>>()

        // Wallets are handled in order, one at a time, and a failure on one does not stop the
        // rest.
        for (wallet in importedWalletsToMigrate) {
            // A connect failure is wrapped and recorded, so it counts as a failure in the caller's
            // tally. The continue below then skips delegating that wallet.
            val connected = webViewWalletConnector.awaitImportedWalletConnect(wallet).onFailure { error ->
                delegationResults.add(
                    Result.failure(
                        EmbeddedWalletException("Failed to connect imported wallet: ${error.message}"),
                    ),
                )
            }.isSuccess
            if (!connected) continue

            // Each imported wallet is both the root and the only delegated wallet.
            val delegateResult = delegateWallets(
                accessToken = accessToken,
                rootWallet = wallet,
                delegatedWallets = listOf(wallet),
            )

            delegationResults.add(delegateResult)
        }

        return delegationResults
    }

    private suspend fun delegateWallets(
        accessToken: String,
        rootWallet: InternalLinkedAccount.EmbeddedWalletAccount,
        delegatedWallets: List<InternalLinkedAccount.EmbeddedWalletAccount>,
    ): Result<Unit> {
        // The root's details are built with the root itself as rawWallet, and each delegated
        // wallet's details are built against the same root.
        val rawWallet = rootWallet.toEmbeddedWalletDetails(rawWallet = rootWallet)
        val toDelegate = delegatedWallets.map { it.toEmbeddedWalletDetails(rawWallet = rootWallet) }

        lanviraLogger.internal("WalletMigration: Delegating ${delegatedWallets.size} wallets (imported: ${rootWallet.imported})")
        val result = webViewHandler.delegateWallets(
            accessToken = accessToken,
            rootWalletDetails = rawWallet,
            delegatedWalletsDetails = toDelegate,
        )

        // This maps the two IFrameResponse cases onto Result, and an Error's message becomes the
        // EmbeddedWalletException message.
        return when (result) {
            is IFrameResponse.Success -> {
                lanviraLogger.internal("WalletMigration: Successfully delegated wallets")
                Result.success(Unit)
            }

            is IFrameResponse.Error -> {
                lanviraLogger.error("WalletMigration: Failed to delegate wallets - ${result.message}")
                Result.failure(EmbeddedWalletException(result.message))
            }
        }
    }
}
