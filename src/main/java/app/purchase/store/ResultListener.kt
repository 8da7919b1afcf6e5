package app.purchase.store

/** The game's store callback (Java `store.StoreCallback`): the store name on init, `Order[]` on restore. */
interface ResultListener {
    fun onComplete(value: Any?)
    fun onError(th: Throwable)
}
