/*
 * Creates an EventDatabase from the Context in the global container each time it is invoked; the
 * scope it is built with is not read.
 */
package co.ab180.airbridge.internal

import android.content.Context
import co.ab180.airbridge.internal.di.DiGlobalScope
import co.ab180.airbridge.internal.di.DiScope
import co.ab180.airbridge.internal.storage.database.EventDatabase

internal class EventDatabaseFactory(private val scope: DiScope) : Function0<EventDatabase> {
    override fun invoke(): EventDatabase = EventDatabase(
            DiGlobalScope.container().get<Context>()
    )
}
