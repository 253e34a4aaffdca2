/*
 * Marks a preview community trade as a buy or a sell.
 */
package com.ixmerio.app.screens

enum class PreviewCommunityTradeSide {
  BUY,
  SELL,
}
