package app.async

class SuccessResult(private val value: Any?) : DslNode() {
    private val present = true

    override fun defineCore(forCore: (Throwable) -> Unit): DslNode {
        return SuccessResult(value)
    }

    override fun defineBanners(forBanners: (String) -> Unit): DslNode {
        forBanners(value.toString())
        return SuccessResult(value)
    }
}
