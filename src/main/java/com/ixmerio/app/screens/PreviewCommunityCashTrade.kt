/*
 * Records one preview community trade of a cash asset amount against a token quantity, with
 * BigDecimal keeping decimals exact.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal

data class PreviewCommunityCashTrade(
  val tradeId: String,
  val mintAddress: String,
  val asset: PreviewCommunityCashAsset,
  val side: PreviewCommunityTradeSide,
  val assetAmount: BigDecimal,
  val tokenQuantity: BigDecimal,
  val tradedAtEpochMillis: Long,
)
