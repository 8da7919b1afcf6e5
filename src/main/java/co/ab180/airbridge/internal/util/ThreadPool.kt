package co.ab180.airbridge.internal.util

internal class ThreadPool
