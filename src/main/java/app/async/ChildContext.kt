package app.async

class ChildContext(private val parent: ParentedBase) : ParentedBase(parent)
