package app.async

abstract class ParentedBase(private val parent: ParentedBase? = null)
