package io.lanvira.breadcrumbs

import io.lanvira.logging.LanviraLogger
import me.tatarka.inject.annotations.Inject

/**
 * Logs each breadcrumb and hands it to the app's handler, if the app gave one.
 */
@Inject
public class RealBreadcrumbEmitter(
    private val breadcrumbHandler: LanviraBreadcrumbHandler?,
    private val lanviraLogger: LanviraLogger,
) : BreadcrumbEmitter {
    override fun emit(breadcrumb: LanviraBreadcrumb) {
        lanviraLogger.debug("Breadcrumb ${breadcrumb.event} ${breadcrumb.data}")
        breadcrumbHandler?.onBreadcrumb(breadcrumb)
    }
}
