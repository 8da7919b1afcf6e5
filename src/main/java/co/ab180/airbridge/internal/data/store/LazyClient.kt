package co.ab180.airbridge.internal.data.store

import java.io.Closeable

/** Makes its client on the first fetch and closes it, if it was made, on close. */
internal class LazyClient<R>(private val factory: () -> InfoSource<R>) : Closeable {
    private var client: InfoSource<R>? = null

    suspend fun get(): R? {
        val current = client ?: factory().also { client = it }
        return current.fetch()
    }

    override fun close() {
        client?.close()
        client = null
    }
}
