/*
 * Supplies a fixed launch result for UI previews in debug builds. When a symbol matches the
 * preview symbol, tokenLaunchUiPreviewResult returns a ConfirmedTokenLaunch built from the private
 * constants here. The link, name and artwork constants hold matching display values.
 */
package com.ixmerio.app.screens

import com.ixmerio.app.BuildConfig

private const val TOKEN_LAUNCH_UI_PREVIEW_MINT =
    "Xs3oZwbHvqis4NYcf4YKWmEia2eC84wSiVrcYcTqpH8"
private const val TOKEN_LAUNCH_UI_PREVIEW_SIGNATURE =
    "5ru4KfnupVM23WDZy13HwHrkTBBwtgCzuifaLo7RFzwv2WYEUMmiqAc4J2GYeTNbJgTVu3YKUU1ArkgnFnJmLLDK"
private const val TOKEN_LAUNCH_UI_PREVIEW_POOL =
    "D8cy77BBepLMngZx6ZukaTff5hCt1HrWyKk3Hnd9oitf"

internal const val TOKEN_LAUNCH_UI_PREVIEW_LINK = "eleven://token/chtms"
internal const val TOKEN_LAUNCH_UI_PREVIEW_SYMBOL = "CHTMS"
internal const val TOKEN_LAUNCH_UI_PREVIEW_NAME = "Christmas"
internal const val TOKEN_LAUNCH_UI_PREVIEW_ARTWORK_URI =
    "android.resource://com.ixmerio.app/drawable/token_spxtr_christmas"

/**
 * Returns true only in debug builds. The symbol is trimmed and compared case-insensitively, so "
 * chtms " matches but "CHTMSX" does not.
 */
internal fun isTokenLaunchUiPreview(symbol: String): Boolean =
    BuildConfig.DEBUG &&
        symbol.trim().equals(TOKEN_LAUNCH_UI_PREVIEW_SYMBOL, ignoreCase = true)

internal fun tokenLaunchUiPreviewResult(): ConfirmedTokenLaunch =
    ConfirmedTokenLaunch(
        mintAddress = TOKEN_LAUNCH_UI_PREVIEW_MINT,
        signature = TOKEN_LAUNCH_UI_PREVIEW_SIGNATURE,
        poolId = TOKEN_LAUNCH_UI_PREVIEW_POOL
    )
