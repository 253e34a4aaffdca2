package io.lanvira.breadcrumbs

/**
 * Given in LanviraConfig.breadcrumbHandler to receive the SDK's breadcrumbs, e.g. to pass them to a
 * crash reporter.
 */
public fun interface LanviraBreadcrumbHandler {
    fun onBreadcrumb(breadcrumb: LanviraBreadcrumb)
}
