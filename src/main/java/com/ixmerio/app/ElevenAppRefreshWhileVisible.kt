/*
 * Suspends through this view model's refreshWhileVisible and returns its result.
 */
package com.ixmerio.app

internal suspend fun ElevenViewModel.refreshWhileVisibleBridge() = refreshWhileVisible()
