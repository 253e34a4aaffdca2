package com.ixmerio.app.tokenlaunch

import com.ixmerio.app.screens.isTokenLaunchUiPreview
import com.ixmerio.app.screens.tokenLaunchUiPreviewResult
import java.net.URI
import org.json.JSONObject

private const val MAX_PREVIEW_CHARS = 20_000

private val PREVIEW_STRING_KEYS = listOf(
    "name", "symbol", "mintAddress", "description", "xHandle", "telegramHandle", "websiteUrl",
    "totalSupply", "feeBps", "migrationThresholdSol", "supplyOnMigrationPercent", "curvePreset",
    "initialMarketCapSol", "graduationMarketCapSol", "vestedSupplyPercent", "vestingDurationMonths",
    "vestingFrequency",
)
private val PREVIEW_BOOLEAN_KEYS = listOf("launchProtectionEnabled", "vestCreatorTokens")
private val PREVIEW_KEYS = (PREVIEW_STRING_KEYS + PREVIEW_BOOLEAN_KEYS + listOf("version", "imageUri")).toSet()

fun encodeTokenLaunchUiPreview(value: StoredTokenLaunchUiPreview): String? {
    if (!value.isCanonicalTokenLaunchUiPreview()) return null
    val root = JSONObject().put("version", 1).put("imageUri", value.imageUri ?: JSONObject.NULL)
    value.stringFields().forEach { (key, field) -> root.put(key, field) }
    root.put("launchProtectionEnabled", value.launchProtectionEnabled)
        .put("vestCreatorTokens", value.vestCreatorTokens)
    return root.toString().takeIf { it.length <= MAX_PREVIEW_CHARS }
}

fun decodeTokenLaunchUiPreview(raw: String): StoredTokenLaunchUiPreview? {
    if (raw.isEmpty() || raw.length > MAX_PREVIEW_CHARS) return null
    return runCatching {
        val root = JSONObject(raw)
        if (root.keys().asSequence().toSet() != PREVIEW_KEYS || root.get("version") != 1) return null
        val strings = PREVIEW_STRING_KEYS.associateWith { root.get(it) as? String ?: return null }
        val imageUri = when (val value = root.get("imageUri")) {
            JSONObject.NULL -> null
            is String -> value
            else -> return null
        }
        StoredTokenLaunchUiPreview(
            name = strings.getValue("name"),
            symbol = strings.getValue("symbol"),
            mintAddress = strings.getValue("mintAddress"),
            imageUri = imageUri,
            description = strings.getValue("description"),
            xHandle = strings.getValue("xHandle"),
            telegramHandle = strings.getValue("telegramHandle"),
            websiteUrl = strings.getValue("websiteUrl"),
            totalSupply = strings.getValue("totalSupply"),
            feeBps = strings.getValue("feeBps"),
            migrationThresholdSol = strings.getValue("migrationThresholdSol"),
            supplyOnMigrationPercent = strings.getValue("supplyOnMigrationPercent"),
            curvePreset = strings.getValue("curvePreset"),
            initialMarketCapSol = strings.getValue("initialMarketCapSol"),
            graduationMarketCapSol = strings.getValue("graduationMarketCapSol"),
            launchProtectionEnabled = root.get("launchProtectionEnabled") as? Boolean ?: return null,
            vestCreatorTokens = root.get("vestCreatorTokens") as? Boolean ?: return null,
            vestedSupplyPercent = strings.getValue("vestedSupplyPercent"),
            vestingDurationMonths = strings.getValue("vestingDurationMonths"),
            vestingFrequency = strings.getValue("vestingFrequency"),
        ).takeIf { it.isCanonicalTokenLaunchUiPreview() }
    }.getOrNull()
}

/**
 * A stored preview is the preview token only: its symbol, the preview result's mint, a non-blank
 * name, and an image (if any) at a URI the preview may keep.
 */
fun StoredTokenLaunchUiPreview.isCanonicalTokenLaunchUiPreview(): Boolean =
    isTokenLaunchUiPreview(symbol) &&
        mintAddress == tokenLaunchUiPreviewResult().mintAddress &&
        name.isNotBlank() &&
        name.none(Char::isISOControl) &&
        (imageUri == null || isCanonicalTokenLaunchUiPreviewImageUri(imageUri))

/** A content URI with an authority and a path, with no fragment and no whitespace. */
fun isCanonicalTokenLaunchUiPreviewImageUri(value: String): Boolean =
    value.length in 12..2_048 &&
        value.none { it.isWhitespace() || it.isISOControl() } &&
        runCatching {
            val uri = URI(value)
            uri.scheme == "content" &&
                !uri.isOpaque &&
                !uri.rawAuthority.isNullOrBlank() &&
                !uri.rawPath.isNullOrBlank() &&
                uri.rawFragment == null
        }.getOrDefault(false)

private fun StoredTokenLaunchUiPreview.stringFields(): List<Pair<String, String>> = listOf(
    "name" to name, "symbol" to symbol, "mintAddress" to mintAddress, "description" to description,
    "xHandle" to xHandle, "telegramHandle" to telegramHandle, "websiteUrl" to websiteUrl,
    "totalSupply" to totalSupply, "feeBps" to feeBps, "migrationThresholdSol" to migrationThresholdSol,
    "supplyOnMigrationPercent" to supplyOnMigrationPercent, "curvePreset" to curvePreset,
    "initialMarketCapSol" to initialMarketCapSol, "graduationMarketCapSol" to graduationMarketCapSol,
    "vestedSupplyPercent" to vestedSupplyPercent, "vestingDurationMonths" to vestingDurationMonths,
    "vestingFrequency" to vestingFrequency,
)
