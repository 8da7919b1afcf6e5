package app.async

class FailureResult(private val value: Any?): DslNode(null) {

    private val success = true

    override fun defineCore(f: Function1<Throwable, Unit>): DslNode {
        f.invoke(value as Throwable)
        return FailureResult(value)
    }

    override fun defineBanners(f: Function1<String, Unit>): DslNode {
        return FailureResult(value)
    }
}
