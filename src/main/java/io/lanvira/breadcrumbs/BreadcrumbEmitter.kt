package io.lanvira.breadcrumbs

/**
 * Where the SDK's code records its breadcrumbs.
 */
public interface BreadcrumbEmitter {
    fun emit(breadcrumb: LanviraBreadcrumb)
}
