/*
 * Sorts newest receivedAtMillis first; casts each value to CachedStartupChart, so other element
 * types throw ClassCastException.
 */
package com.ixmerio.app

import com.ixmerio.app.data.CachedStartupChart

internal class ObserveFeaturedEmitComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as CachedStartupChart).receivedAtMillis,
        (a as CachedStartupChart).receivedAtMillis,
    )
}
