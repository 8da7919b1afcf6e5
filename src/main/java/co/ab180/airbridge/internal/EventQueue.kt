package co.ab180.airbridge.internal

internal interface EventQueue

internal class EventQueueImpl : EventQueue
