package app.purchase.model

class PurchaseCallbacks(
    val onComplete: (Any?) -> Any?,
    val onError: (Any?) -> Any?,
    val onCancel: () -> Any?,
    val mode: LoginManager.SyncMode,
    private val signButtons: Set<*>,
    val listener: ResultListener?
)
