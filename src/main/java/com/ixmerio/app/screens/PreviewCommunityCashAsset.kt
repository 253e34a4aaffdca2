/*
 * Lists the two cash assets a preview community trade can use.
 */
package com.ixmerio.app.screens

enum class PreviewCommunityCashAsset {
  SOL,
  USDC,
}
