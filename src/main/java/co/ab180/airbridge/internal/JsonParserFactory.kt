/*
 * Singleton zero-argument function that returns a new JsonParser on each call.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.util.JsonParser

internal object JsonParserFactory : Function0<JsonParser> {
    override fun invoke(): JsonParser = JsonParser()
}
