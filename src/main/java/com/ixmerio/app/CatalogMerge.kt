/*
 * Chooses how a candidate catalog is combined with the warm cache. A featured-only refresh keeps
 * the candidate unchanged; otherwise the shared featured merge runs against the cached catalog,
 * stamped with the current time.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveCatalog
import com.ixmerio.app.data.RobinhoodCatalogMerge
import com.ixmerio.app.data.RobinhoodWarmState
import com.ixmerio.app.data.mergeRobinhoodFeaturedCatalog
import java.time.Instant

fun mergeCatalog(
    tokenCachedFeaturedRefresh: Boolean,
    candidate: LiveCatalog,
    cache: RobinhoodWarmState?,
): RobinhoodCatalogMerge {
    /**
     * A featured-only refresh keeps the candidate catalog as it is,
     * without merging in cached-only additions.
     */
    return if (tokenCachedFeaturedRefresh) {
        RobinhoodCatalogMerge(
            candidate,
            if (cache?.cached == true) {
                candidate.instruments.map { it.stock.id }.toSet()
            } else {
                emptySet()
            },
        )
    } else {
        mergeRobinhoodFeaturedCatalog(
            candidate,
            cache?.catalog,
            cache?.cached == true,
            Instant.now(),
        )
    }
}
