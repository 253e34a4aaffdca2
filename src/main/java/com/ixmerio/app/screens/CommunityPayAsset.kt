/*
 * Enumerates the two payment asset choices, SOL and USDC.
 */
package com.ixmerio.app.screens

enum class CommunityPayAsset { SOL, USDC }
