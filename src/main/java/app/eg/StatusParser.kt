/*
 * Parses the status endpoint response into a ClientStatus. A status of "on" means ready, and
 * anything else becomes a maintenance notice with url, message and end time. Any JSONException,
 * including one from a missing field, becomes API_UNKNOWN_RESPONSE.
 */
package app.eg

import app.async.ErrorCode
import app.async.HttpResponse
import com.alsavik.framework.core.ClientStatus
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

internal class StatusParser private constructor() : (HttpResponse) -> ClientStatus {
    override fun invoke(response: HttpResponse): ClientStatus {
        return parseStatus(response)
    }

    fun parseStatus(response: HttpResponse): ClientStatus {
        try {
            val rootObject = JSONObject(ApiUtils.bodyOf(response))
            val state = rootObject.getString("status")
            if (state == "on") {
                return ClientStatus.ReadyStatus
            }
            val url = rootObject.getString("url")
            // message is optional and defaults to empty, while a missing url or time throws
            // JSONException.
            val message = if (rootObject.has("message")) rootObject.getString("message") else ""
            val time = rootObject.getInt("time")
            var date = ApiUtils.dateFromTime(time)
            // When dateFromTime gives null, the maintenance end falls back to the current time.
            if (date == null) {
                date = Date(System.currentTimeMillis())
            }
            return ClientStatus.MaintenanceStatus(url, message, date!!)
        } catch (ex: JSONException) {
            throw ErrorCode.API_UNKNOWN_RESPONSE.toException("Fail to parse response : " + response.message + " [" + response.statusCode + "]")
        }
    }

    companion object {
        @JvmField
        val instance = StatusParser()
    }
}
