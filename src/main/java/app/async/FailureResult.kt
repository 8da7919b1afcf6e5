package app.async

class FailureResult(private val value: Any?): DslNode(null) {

    private val success = true

    override fun defineCore(f: Function1<Any?, Unit>): DslNode {
        f.invoke(value)
        return FailureResult(value)
    }

    override fun defineBanners(f: Function1<Any?, Unit>): DslNode {
        return FailureResult(value)
    }
}
