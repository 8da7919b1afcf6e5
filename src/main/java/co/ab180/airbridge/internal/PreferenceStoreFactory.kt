/*
 * Singleton zero-argument function that returns a new PreferenceStore on each call.
 */
package co.ab180.airbridge.internal

internal object PreferenceStoreFactory : Function0<PreferenceStore> {
    override fun invoke(): PreferenceStore = PreferenceStore()
}
