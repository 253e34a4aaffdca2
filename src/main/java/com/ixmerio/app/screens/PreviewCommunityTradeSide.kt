package com.ixmerio.app.screens

/**
 * Direction of a preview community trade.
 */
internal enum class PreviewCommunityTradeSide {
  BUY,
  SELL,
}
