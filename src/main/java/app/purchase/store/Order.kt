/*
 * Pairs an order id with a product id, compared by value.
 */
package app.purchase.store

data class Order(
    val orderId: String,
    val productId: String
)
