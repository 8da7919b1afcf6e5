package app.purchase.store

import java.io.Serializable
import java.math.BigInteger

data class Product2(
    val itemId: String,
    val name: String,
    val price: BigInteger,
    val currency: String,
    private val originalJson: String
) : Serializable

typealias Product = Product2
