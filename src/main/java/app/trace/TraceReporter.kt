/*
 * Builds trace events holding device, app and user fields and posts them to the platform through
 * ResponseParser. A single instance is registered by install and fetched with getInstance.
 * ErrorTracer blocks until the request finishes and returns a ReportResult. reportError instead
 * sends from a background task and only logs the outcome.
 */
package app.trace

import android.util.Log
import app.async.ApiRequest
import app.async.BackgroundExecutor
import app.async.ReportResult
import app.async.ErrorCode
import app.async.FailureResult
import app.async.SuccessResult
import app.log.LogTags
import app.session.Profile
import app.session.SessionStore
import com.alsavik.framework.core.EGException
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.support.InstanceHolder
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

internal class TraceReporter(
    val platform: FrameworkApi
){
    val errors = ErrorTracer()

    companion object Companion {

        private val holder = InstanceHolder()

        fun install(platform: FrameworkApi): InstanceHolder {
            holder.register(TraceReporter(platform))
            return holder
        }

        @JvmStatic
        fun getInstance(): TraceReporter {
            return holder.getInstanceOf()
        }

    }


    /**
     * The device id is always set first. If the platform throws CLIENT_NOT_INITIALIZED, the
     * remaining app and user fields are skipped, while any other EGException propagates.
     */
    private fun buildTrace(block: TraceBuilder.() -> Unit): TraceEvent {
        val traceBuilder = TraceBuilder()

        traceBuilder.editDevice {
            it["device_id"] = platform.deviceId
        }

        try {
            traceBuilder.editApp {
                it["client_id"] = platform.clientId
                it["region"] = platform.region
            }
            // User fields are added only while a session exists, and that session is cast to
            // Profile.
            val auth = platform.getComponent(SessionStore::class.java).takeIf { it.hasSession() }
            val user = auth?.run { session as Profile }

            user?.let {
                traceBuilder.editUser {
                    it["eg_id"] = user.egId
                    it["principal"] = user.principal
                    // A null provider is recorded as GUEST.
                    it["provider"] = user.provider ?: "GUEST"
                }
            }
        } catch (e : EGException) {
            if (e.errorCode != ErrorCode.CLIENT_NOT_INITIALIZED) {
                throw e
            }
        }

        traceBuilder.block()
        return traceBuilder.build()
    }

    private fun prefixTag(s: String): String {
        val prefix = LogTags.base
        // For a base of "app", the tag "net" becomes "app.net", while "app.net" is left unchanged.
        return if (s.startsWith(prefix)) s else "$prefix.$s"
    }

    /**
     * The request runs on a background executor, but get blocks the caller until it finishes. A
     * thrown exception arrives as ExecutionException and becomes a FailureResult holding its
     * cause.
     */
    private fun send(block: TraceBuilder.() -> Unit, ): ReportResult {
        return try {
            FutureTask {
                val traceRequest = ApiRequest.TraceRequest(buildTrace(block))
                ResponseParser.parse(traceRequest)
            }.also {
                BackgroundExecutor().execute(it)
            }.get().run {
                SuccessResult(getString("message"))
            }
        } catch (e: ExecutionException) {
            FailureResult(e.cause ?: e)
        }
    }

    fun reportError(tag: String, t: Throwable) {
        // Moves the blocking send off the calling thread, so results are only logged.
        BackgroundExecutor().execute {
            send {
                recordError(tag, t)
            }.onSuccess {
                Log.i(prefixTag(tag), "A error has been reported to EG platform : $it")
            }.onFailure {
                Log.e(prefixTag(tag), "Could not report a error to EG platform.", it)
            }
        }
    }

    inner class ErrorTracer {

        /**
         * Returns the ReportResult to the caller after blocking until the request completes.
         */
        fun report(tag: String, t: Throwable) = send { recordError(tag, t) }

        fun reportThrowable(t: Throwable) = report("EG TRACE", t)

    }

}
