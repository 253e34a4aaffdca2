/*
 * Wraps a logo reference string and rejects blank values at construction.
 */
package com.ixmerio.core.stock

@JvmInline
value class StockLogoReference(val value: String) {
    init {
        require(value.isNotBlank()) { "A stock logo reference must not be blank." }
    }
}
