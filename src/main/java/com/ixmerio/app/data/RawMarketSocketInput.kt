/*
 * Models raw socket input as either a text frame or an end carrying its failure.
 */
package com.ixmerio.app.data

internal sealed interface RawMarketSocketInput {
    data class Frame(val text: String) : RawMarketSocketInput
    data class End(val failure: Throwable) : RawMarketSocketInput
}
