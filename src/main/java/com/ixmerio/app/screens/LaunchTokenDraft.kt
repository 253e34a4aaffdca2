/*
 * Holds every launch form input as an immutable value. Numeric settings are kept as strings, with
 * defaults such as a totalSupply of 1000000000 and a feeBps of 100, so a new form starts
 * prefilled.
 */
package com.ixmerio.app.screens

data class LaunchTokenDraft(
    val imageUri: String? = null,
    val name: String = "",
    val symbol: String = "",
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
    /**
     * These are computed getters, not constructor properties, so pairedAsset and network stay out
     * of equals, hashCode, copy and the componentN functions.
     */
    val pairedAsset: String
        get() = "SOL"

    val network: String
        get() = "Solana Mainnet"
}
