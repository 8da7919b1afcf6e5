/*
 * Singleton zero-argument function that returns a new LogRecord on each call.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.referrer.LogRecord

internal object LogRecordFactory : Function0<LogRecord> {
    override fun invoke(): LogRecord = LogRecord()
}
