/*
 * Creates a new EventRepositoryImpl on each invoke, backed by the EventDatabase resolved from the
 * global container; the scope passed to the constructor is not read.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.di.DiGlobalScope
import co.ab180.airbridge.internal.di.DiScope
import co.ab180.airbridge.internal.storage.EventRepository
import co.ab180.airbridge.internal.storage.EventRepositoryImpl
import co.ab180.airbridge.internal.storage.database.EventDatabase

internal class EventRepositoryFactory(private val scope: DiScope) : Function0<EventRepository> {
    override fun invoke(): EventRepository = EventRepositoryImpl(
            DiGlobalScope.container().get<EventDatabase>()
    )
}
