package com.ixmerio.app.screens

// The launch token draft as a saved string list, in the draft's field order; no image is kept as "".
internal fun restoreLaunchTokenDraft(saved: List<String>): LaunchTokenDraft = LaunchTokenDraft(
    imageUri = saved[0].ifEmpty { null },
    name = saved[1],
    symbol = saved[2],
    description = saved[3],
    xHandle = saved[4],
    telegramHandle = saved[5],
    websiteUrl = saved[6],
    totalSupply = saved[7],
    feeBps = saved[8],
    migrationThresholdSol = saved[9],
    supplyOnMigrationPercent = saved[10],
    curvePreset = saved[11],
    initialMarketCapSol = saved[12],
    graduationMarketCapSol = saved[13],
    launchProtectionEnabled = saved[14].toBoolean(),
    vestCreatorTokens = saved[15].toBoolean(),
    vestedSupplyPercent = saved[16],
    vestingDurationMonths = saved[17],
    vestingFrequency = saved[18],
)

// The save half: the draft's fields in that same order.
internal fun saveLaunchTokenDraft(draft: LaunchTokenDraft): List<String> = with(draft) {
    listOf(
        imageUri.orEmpty(), name, symbol, description, xHandle, telegramHandle, websiteUrl, totalSupply, feeBps,
        migrationThresholdSol, supplyOnMigrationPercent, curvePreset, initialMarketCapSol, graduationMarketCapSol,
        launchProtectionEnabled.toString(), vestCreatorTokens.toString(), vestedSupplyPercent, vestingDurationMonths,
        vestingFrequency,
    )
}
