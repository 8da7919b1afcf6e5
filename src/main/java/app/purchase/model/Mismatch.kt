/*
 * Holds a conflict id and keyed data; private user still affects equality.
 */
package app.purchase.model

data class Mismatch(
    val conflictId: String,
    private val user: String?,
    val data: Map<String, Any?>
)
