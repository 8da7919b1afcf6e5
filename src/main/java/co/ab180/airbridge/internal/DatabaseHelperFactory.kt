/*
 * Singleton zero-argument function that returns a new DatabaseHelperImpl, typed as the
 * DatabaseHelper interface, on each call.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.storage.helper.DatabaseHelper
import co.ab180.airbridge.internal.storage.helper.DatabaseHelperImpl

internal object DatabaseHelperFactory : Function0<DatabaseHelper> {
    override fun invoke(): DatabaseHelper = DatabaseHelperImpl()
}
