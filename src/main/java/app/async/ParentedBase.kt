/*
 * Base type that gives each instance an optional parent of the same base type.
 */
package app.async

/**
 * Subclasses may override the parent, and null means the instance has no parent.
 */
abstract class ParentedBase(protected open val parent: ParentedBase? = null)
