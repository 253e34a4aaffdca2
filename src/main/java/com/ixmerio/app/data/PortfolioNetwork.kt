/*
 * Enumerates portfolio networks; SOLANA is its single constant.
 */
package com.ixmerio.app.data

enum class PortfolioNetwork {
    SOLANA,
}
