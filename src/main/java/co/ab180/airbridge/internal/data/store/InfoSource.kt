package co.ab180.airbridge.internal.data.store

import java.io.Closeable

/** Fetches one piece of install information; closing releases what it holds. */
internal interface InfoSource<T> : Closeable {
    suspend fun fetch(): T?
}
