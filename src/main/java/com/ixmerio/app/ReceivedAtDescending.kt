/*
 * Orders cached startup charts newest first by swapping the operands of the receivedAtMillis
 * comparison.
 */
package com.ixmerio.app

import com.ixmerio.app.data.CachedStartupChart

internal class ReceivedAtDescending : Comparator<CachedStartupChart> {
    override fun compare(left: CachedStartupChart, right: CachedStartupChart): Int =
        right.receivedAtMillis.compareTo(left.receivedAtMillis)
}
