package app.async

class SuccessResult(private val value: Any?) : DslNode() {
    private val present = true

    override fun defineCore(forCore: (Any?) -> Unit): DslNode {
        return SuccessResult(value)
    }

    override fun defineBanners(forBanners: (Any?) -> Unit): DslNode {
        forBanners(value)
        return SuccessResult(value)
    }
}
