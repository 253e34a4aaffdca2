package com.ixmerio.app.ui

/**
 * Entries are built only by the reviewed table in RobinhoodCompanyLogos.kt.
 */
internal data class ReviewedRobinhoodCompanyLogo(
    val assetId: String,
    val contract: String,
    val url: String,
    val darkBackground: Boolean,
)
