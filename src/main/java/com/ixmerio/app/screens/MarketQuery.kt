package com.ixmerio.app.screens

// Stand-in until the markets issue lands its MarketQuery.kt (same declarations); removed at that merge.
enum class MarketMovement(val label: String) { ALL("All"), GAINERS("Gainers"), LOSERS("Losers") }

enum class MarketSort { DEFAULT, VOLUME_DESC, VOLUME_ASC, CHANGE_DESC, CHANGE_ASC, NAME_ASC, NAME_DESC, PRICE_DESC, PRICE_ASC }
