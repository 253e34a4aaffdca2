/*
 * Holds one token launch request and checks every field in its init block, where any failed
 * require throws IllegalArgumentException, so no instance with an out-of-rule field can exist. The
 * companion create fills in a random operation id when none is given, lowercases the id and
 * uppercases the symbol, then calls the constructor. All other fields are passed through
 * unchanged, so they must already be in the exact form init expects.
 */
package com.ixmerio.app.tokenlaunch

import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import java.math.BigInteger
import java.util.Locale
import java.util.UUID

data class TokenLaunchRequest(
    val operationId: String,
    val userId: String,
    val walletId: String,
    val walletAddress: String,
    val name: String,
    val symbol: String,
    val metadataUri: String,
    val totalTokenSupply: String,
    val feeBps: Int,
    val migrationThresholdSol: String,
    val percentageSupplyOnMigration: Int,
) {
    init {
        // The lowercase check is why create lowercases: an uppercase UUID passed to the
        // constructor directly is rejected.
        require(isUuid(operationId) && operationId == operationId.lowercase(Locale.US))
        require(safeIdentity(userId, 256) && safeIdentity(walletId, 200))
        require(canonicalSolanaPublicKey(walletAddress) == walletAddress)
        // The limit is in UTF-8 bytes, not characters, so sixteen two-byte characters already
        // reach 32.
        require(name.isNotEmpty() && name == name.trim() && name.toByteArray(Charsets.UTF_8).size <= 32 && name.none { it.isISOControl() })
        // Lowercase input passes only through create, which turns "abc" into "ABC"; "AB-C" still
        // fails.
        require(symbol.matches(Regex("[A-Z0-9]{1,10}")))
        require(isPublicTokenMetadataUri(metadataUri))
        // Leading zeros, signs and more than 16 digits fail here, so the BigInteger parse below
        // cannot throw.
        require(totalTokenSupply.matches(Regex("[1-9][0-9]{0,15}")))
        val supply = BigInteger(totalTokenSupply)
        require(supply >= MINIMUM_TOKEN_SUPPLY && supply <= MAXIMUM_TOKEN_SUPPLY)
        require(feeBps in 25..1000)
        require(canonicalSolAmount(migrationThresholdSol))
        require(percentageSupplyOnMigration in 1..90)
    }

    companion object {
        fun create(
            userId: String,
            walletId: String,
            walletAddress: String,
            name: String,
            symbol: String,
            metadataUri: String,
            totalTokenSupply: String,
            feeBps: Int,
            migrationThresholdSol: String,
            percentageSupplyOnMigration: Int,
            operationId: String = UUID.randomUUID().toString(),
        ): TokenLaunchRequest =
            TokenLaunchRequest(
                operationId = operationId.lowercase(Locale.US),
                userId = userId,
                walletId = walletId,
                walletAddress = walletAddress,
                name = name,
                symbol = symbol.uppercase(Locale.US),
                metadataUri = metadataUri,
                totalTokenSupply = totalTokenSupply,
                feeBps = feeBps,
                migrationThresholdSol = migrationThresholdSol,
                percentageSupplyOnMigration = percentageSupplyOnMigration,
            )
    }
}
