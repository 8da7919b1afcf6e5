package co.ab180.airbridge.internal.storage

import co.ab180.airbridge.internal.storage.database.EventDatabase

internal interface EventRepository

internal class EventRepositoryImpl(private val database: EventDatabase) : EventRepository
