package com.ixmerio.app.ui

/**
 * Private to this file, so only code here can construct it.
 */
private data class ReviewedRobinhoodCompanyLogo(
    val assetId: String,
    val contract: String,
    val url: String,
    val darkBackground: Boolean,
)
