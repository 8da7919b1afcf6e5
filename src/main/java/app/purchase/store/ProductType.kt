package app.purchase.store

enum class ProductType {
    IN_APP, SUBS
}
