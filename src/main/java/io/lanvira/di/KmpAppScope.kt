package io.lanvira.di

import me.tatarka.inject.annotations.Scope

/**
 * One instance per KmpAppComponent: classes marked with it are kept in the component's _scoped map.
 */
@Scope
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class KmpAppScope
