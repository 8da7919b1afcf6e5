/*
 * Declares a context whose constructor hands its parent straight to ParentedBase.
 */
package app.async

class ChildContext(parent: ParentedBase) : ParentedBase(parent)
