/*
 * Holds a stored token launch as plain strings and flags, with defaults for every field except
 * name, symbol and mint address, and turns it back into an editable LaunchTokenDraft.
 */
package com.ixmerio.app.tokenlaunch

import com.ixmerio.app.screens.LaunchTokenDraft

/**
 * Supply, fee basis points and SOL thresholds are kept as text, so toDraft passes them on
 * unparsed; market caps and social handles default to empty strings.
 */
data class StoredTokenLaunchUiPreview(
    val name: String,
    val symbol: String,
    val mintAddress: String,
    val imageUri: String? = null,
    val description: String = "",
    val xHandle: String = "",
    val telegramHandle: String = "",
    val websiteUrl: String = "",
    val totalSupply: String = "1000000000",
    val feeBps: String = "100",
    val migrationThresholdSol: String = "10",
    val supplyOnMigrationPercent: String = "20",
    val curvePreset: String = "Classic",
    val initialMarketCapSol: String = "",
    val graduationMarketCapSol: String = "",
    val launchProtectionEnabled: Boolean = false,
    val vestCreatorTokens: Boolean = false,
    val vestedSupplyPercent: String = "10",
    val vestingDurationMonths: String = "12",
    val vestingFrequency: String = "Monthly",
) {
    /** Copies every field except the mint address into a launch draft. */
    fun toDraft(): LaunchTokenDraft = LaunchTokenDraft(
        imageUri = imageUri,
        name = name,
        symbol = symbol,
        description = description,
        xHandle = xHandle,
        telegramHandle = telegramHandle,
        websiteUrl = websiteUrl,
        totalSupply = totalSupply,
        feeBps = feeBps,
        migrationThresholdSol = migrationThresholdSol,
        supplyOnMigrationPercent = supplyOnMigrationPercent,
        curvePreset = curvePreset,
        initialMarketCapSol = initialMarketCapSol,
        graduationMarketCapSol = graduationMarketCapSol,
        launchProtectionEnabled = launchProtectionEnabled,
        vestCreatorTokens = vestCreatorTokens,
        vestedSupplyPercent = vestedSupplyPercent,
        vestingDurationMonths = vestingDurationMonths,
        vestingFrequency = vestingFrequency,
    )
}
