/*
 * Suspends through this view model's refreshWalletPortfolioWhileVisible and returns its result.
 */
package com.ixmerio.app

internal suspend fun ElevenViewModel.refreshWalletPortfolioWhileVisibleBridge() = refreshWalletPortfolioWhileVisible()
