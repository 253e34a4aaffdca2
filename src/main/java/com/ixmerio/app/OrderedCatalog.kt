package com.ixmerio.app

/**
 * The order of catalogs within one stream connection, which numbers its catalogs from 1: a catalog
 * numbered at or below the last one taken arrived out of order.
 */
internal class OrderedCatalog {
    private var lastSequence = 0L

    @Synchronized
    fun beginConnection() {
        lastSequence = 0L
    }

    @Synchronized
    fun accept(sequence: Long): Boolean = (sequence > lastSequence).also { if (it) lastSequence = sequence }
}
