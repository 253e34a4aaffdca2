/*
 * Wraps a stock ID string; construction throws when it is blank.
 */
package com.ixmerio.core.stock

@JvmInline
value class StockId(val value: String) {
    init {
        require(value.isNotBlank()) { "A stock ID must not be blank." }
    }
}
