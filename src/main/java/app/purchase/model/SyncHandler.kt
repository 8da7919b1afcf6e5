package app.purchase.model

/** Handles a sync whose provider identity already belongs to another account. */
abstract class SyncHandler {
    abstract fun onMismatch(mismatch: Mismatch, next: SyncJob)

    open fun show() {}

    open fun dismiss() {}
}
