// Stand-in for the Airbridge SDK's co.ab180.airbridge.common.OnSuccess: one-result callback.
package co.ab180.airbridge.common

fun interface OnSuccess<T> {
    fun invoke(result: T)
}
