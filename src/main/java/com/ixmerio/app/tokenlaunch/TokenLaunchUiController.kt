/*
 * Drives a token-launch screen through Compose-observable state. `start` sets PREPARING and
 * launches a coroutine. When local preview is enabled and `isTokenLaunchUiPreview` accepts the
 * symbol, that coroutine steps through SIGNING and CONFIRMING with waits and then finishes with
 * the preview result; otherwise it fails with a message. A separate set of community-token fields
 * (draft, mint, confirmed flag, origin) is seeded from the restored receipt or preview. Scan
 * linking, local image edits, preview removal and link clearing then change those fields.
 * `activeOperationId` ties coroutine writes to the latest `start`, and `reset`/`cancel` stop the
 * job.
 */
package com.ixmerio.app.tokenlaunch

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixmerio.app.BuildConfig
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.screens.CommunityTokenOrigin
import com.ixmerio.app.screens.ConfirmedTokenLaunch
import com.ixmerio.app.screens.LaunchTokenDraft
import com.ixmerio.app.screens.LaunchTokenExecutionPhase
import com.ixmerio.app.screens.LaunchTokenExecutionState
import com.ixmerio.app.screens.isTokenLaunchUiPreview
import com.ixmerio.app.screens.tokenLaunchUiPreviewResult
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class TokenLaunchUiController(
    restored: ConfirmedTokenLaunchReceipt?,
    restoredPreview: StoredTokenLaunchUiPreview? = null,
    restoredConfirmedDraft: LaunchTokenDraft? = null,
    private val savePreview: (LaunchTokenDraft, String) -> Boolean = { _, _ -> false },
    private val saveConfirmedDisplay: (LaunchTokenDraft, String) -> Boolean = { _, _ -> false },
    private val removePreview: () -> Boolean = { false },
    private val waitForPreview: suspend (Long) -> Unit = { delay(it) },
    private val enableLocalPreview: Boolean = BuildConfig.DEBUG,
    private val enableRealLaunch: Boolean = false,
) {
    // Job of the latest `start`; it is cancelled before a new one is launched, on `reset` and on
    // `cancel`.
    private var job: Job? = null
    // Every coroutine write checks this id, so a superseded run whose cancellation has not yet
    // landed cannot overwrite state; `reset` nulls it, which drops any in-flight write.
    private var activeOperationId: String? = null
    // Confirmed receipt values are kept as the fallback that preview removal and link clearing
    // return to.
    private val confirmedMint = restored?.mintAddress
    private val confirmedDraft = restoredConfirmedDraft
    // A stored preview is ignored unless previews are enabled and it is canonical, and the initial
    // state then falls back to the restored receipt and draft.
    private val initialPreview = restoredPreview
        ?.takeIf { enableLocalPreview && it.isCanonicalTokenLaunchUiPreview() }

    var executionState by mutableStateOf(LaunchTokenExecutionState()); private set
    var activeDraft by mutableStateOf<LaunchTokenDraft?>(null); private set
    // Increments on every `reset`, giving observers a value that changes once per fresh attempt.
    var attemptNonce by mutableStateOf(0); private set
    var communityDraft by mutableStateOf(initialPreview?.toDraft() ?: restoredConfirmedDraft); private set
    var communityMint by mutableStateOf(initialPreview?.mintAddress ?: restored?.mintAddress); private set
    var communityMintConfirmed by mutableStateOf(restored != null || initialPreview != null); private set
    // A preview takes precedence over a receipt: with both present, origin is LOCAL_UI and the
    // mint is the preview's.
    var communityOrigin by mutableStateOf<CommunityTokenOrigin?>(
        when {
            initialPreview != null -> CommunityTokenOrigin.LOCAL_UI
            restored != null -> CommunityTokenOrigin.CONFIRMED_LAUNCH
            else -> null
        }
    ); private set

    // Keeps an attempt that has a draft and is CONFIRMING or FAILED so the user can resume it; any
    // other phase, including a running PREPARING or SIGNING, goes through `reset` and cancels the
    // job.
    fun open() {
        val resumable = activeDraft != null &&
            executionState.phase in setOf(
                LaunchTokenExecutionPhase.CONFIRMING,
                LaunchTokenExecutionPhase.FAILED,
            )
        if (!resumable) reset()
    }

    fun reset() {
        job?.cancel()
        job = null
        executionState = LaunchTokenExecutionState()
        activeDraft = null
        activeOperationId = null
        attemptNonce++
    }

    // Clears only the execution state; the job, `activeDraft` and operation id stay as they are.
    fun edit() {
        executionState = LaunchTokenExecutionState()
    }

    fun linkScannedMint(mint: String) {
        // The removal result is ignored here, and the scanned mint is marked unconfirmed.
        removePreview()
        communityDraft = null
        communityMint = mint
        communityMintConfirmed = false
        communityOrigin = CommunityTokenOrigin.LINKED_SCAN
    }
    fun updateLocalCommunityImage(imageUri: String): Boolean {
        // Only a LOCAL_UI token with a canonical image URI and the preview result's mint can be
        // edited.
        if (communityOrigin != CommunityTokenOrigin.LOCAL_UI ||
            !isCanonicalTokenLaunchUiPreviewImageUri(imageUri)
        ) return false
        val draft = communityDraft ?: return false
        val mint = communityMint ?: return false
        if (mint != tokenLaunchUiPreviewResult().mintAddress) return false
        val updatedDraft = draft.copy(imageUri = imageUri)
        // State changes only after the save reports success, so a failed save leaves the current
        // draft in place.
        if (!savePreview(updatedDraft, mint)) return false
        communityDraft = updatedDraft
        return true
    }

    fun removeLocalCommunityToken(): Boolean {
        if (communityOrigin != CommunityTokenOrigin.LOCAL_UI) return false
        // Nothing reverts unless storage removal succeeds.
        if (!removePreview()) return false
        communityDraft = confirmedDraft
        communityMint = confirmedMint
        communityMintConfirmed = confirmedMint != null
        // With no confirmed receipt, origin becomes null and the confirmed flag false.
        communityOrigin = confirmedMint?.let { CommunityTokenOrigin.CONFIRMED_LAUNCH }
        return true
    }

    // Touches no storage; it only reverts a scanned link to the confirmed receipt values.
    fun clearLinkedCommunityToken(): Boolean {
        if (communityOrigin != CommunityTokenOrigin.LINKED_SCAN) return false
        communityDraft = confirmedDraft
        communityMint = confirmedMint
        communityMintConfirmed = confirmedMint != null
        communityOrigin = confirmedMint?.let { CommunityTokenOrigin.CONFIRMED_LAUNCH }
        return true
    }

    // Leaves `executionState` as it is, so the last phase stays visible.
    fun cancel() {
        job?.cancel()
        job = null
    }

    fun start(
        scope: CoroutineScope,
        draft: LaunchTokenDraft,
        @Suppress("UNUSED_PARAMETER") userId: String?,
        @Suppress("UNUSED_PARAMETER") wallet: UserWallet?,
        @Suppress("UNUSED_PARAMETER") currentUserId: () -> String?,
        @Suppress("UNUSED_PARAMETER") uploadMetadata: suspend (String, LaunchTokenDraft) -> String,
        @Suppress("UNUSED_PARAMETER") prepare: suspend (TokenLaunchRequest) -> PreparedTokenLaunch,
        @Suppress("UNUSED_PARAMETER") execute: suspend (PreparedTokenLaunch, (TokenLaunchProgress) -> Unit) -> ConfirmedTokenLaunchReceipt,
    ) {
        job?.cancel()
        val operationId = UUID.randomUUID().toString()
        activeOperationId = operationId
        activeDraft = draft
        // PREPARING is shown right away, before the coroutine runs.
        executionState = LaunchTokenExecutionState(
            LaunchTokenExecutionPhase.PREPARING,
            message = "Saving token artwork.",
        )
        job = scope.launch {
            try {
                // Every draft fails here unless previews are enabled and the symbol is a preview
                // symbol.
                if (!enableLocalPreview || !isTokenLaunchUiPreview(draft.symbol)) {
                    throw TokenLaunchUiException("Token launching isn't available yet.")
                }
                runPreview(operationId, draft)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (activeOperationId == operationId) {
                    executionState = LaunchTokenExecutionState(
                        LaunchTokenExecutionPhase.FAILED,
                        message = if (error is TokenLaunchUiException) {
                            error.safeMessage
                        } else {
                            "The token launch service is unavailable. Nothing was submitted."
                        },
                    )
                }
            }
        }
    }

    // With the default `delay`, the run takes 700 + 900 + 1600 = 3200 ms. The `ensureActive` call
    // after each wait stops the run even if an injected `waitForPreview` returns normally after
    // cancellation.
    private suspend fun runPreview(operationId: String, draft: LaunchTokenDraft) {
        waitForPreview(700L)
        currentCoroutineContext().ensureActive()
        advance(operationId, LaunchTokenExecutionPhase.SIGNING)
        waitForPreview(900L)
        currentCoroutineContext().ensureActive()
        advance(operationId, LaunchTokenExecutionPhase.CONFIRMING)
        waitForPreview(1_600L)
        currentCoroutineContext().ensureActive()
        if (activeOperationId == operationId) {
            finish(draft, tokenLaunchUiPreviewResult())
        }
    }

    private fun advance(
        operationId: String,
        phase: LaunchTokenExecutionPhase,
    ) {
        // Ignores stale operations and never moves backwards or repeats a phase; for example,
        // SIGNING requested while already CONFIRMING is dropped.
        if (activeOperationId != operationId || executionState.phase.ordinal >= phase.ordinal) {
            return
        }
        executionState = LaunchTokenExecutionState(phase = phase)
    }

    private fun finish(draft: LaunchTokenDraft, confirmed: ConfirmedTokenLaunch) {
        // The save result is ignored, so the community state updates even if persisting the
        // preview fails.
        savePreview(draft, confirmed.mintAddress)
        communityDraft = draft
        communityMint = confirmed.mintAddress
        communityMintConfirmed = true
        communityOrigin = CommunityTokenOrigin.LOCAL_UI
        executionState = LaunchTokenExecutionState(
            LaunchTokenExecutionPhase.CONFIRMED,
            confirmed = confirmed,
        )
    }

    // `safeMessage` is the text shown to the user in the FAILED state.
    private class TokenLaunchUiException(val safeMessage: String) : Exception(safeMessage)
}
