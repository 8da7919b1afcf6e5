/*
 * A serializable store item with an id, name, BigInteger price, currency and private originalJson
 * text.
 */
package app.purchase.store

import java.io.Serializable
import java.math.BigInteger

data class Product(
    val itemId: String,
    val name: String,
    val price: BigInteger,
    val currency: String,
    private val originalJson: String
) : Serializable
