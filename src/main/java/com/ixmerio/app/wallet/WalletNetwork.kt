/*
 * Describes a network by id, display name and CAIP-2 chain identifier.
 */
package com.ixmerio.app.wallet

class WalletNetwork(
    val id: WalletNetworkId,
    val displayName: String,
    val caip2: String,
) {
    /**
     * Equality and hashing use only id, so two instances with the same id match even if their
     * names or caip2 strings differ.
     */
    override fun equals(other: Any?): Boolean {
        return other is WalletNetwork && id == other.id
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = id.name
}
