/*
 * Stock deployment on a network; construction throws IllegalArgumentException when any field is
 * invalid.
 */
package com.ixmerio.core.stock

data class StockDeployment(
    val network: String,
    val address: String,
    val chainId: String? = null,
    val decimals: Int? = null,
) {
    init {
        require(network.isNotBlank())
        require(address.isNotBlank())
        // When given, the chain ID must be 1 to 20 digits.
        require(chainId == null || chainId.matches(Regex("[0-9]{1,20}")))
        require(decimals == null || decimals in 0..255)
    }
}
