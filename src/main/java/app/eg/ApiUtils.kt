package app.eg

import app.async.ApiRequest
import app.async.ErrorCode
import app.async.HttpResponse
import com.alsavik.framework.core.EGException
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

internal object ApiUtils {

    /** Runs the request; an error answer `{code, message}` becomes its EGException, else the parser reads it. */
    fun <T> request(request: ApiRequest, parser: (HttpResponse) -> T): Any {
        val response = try {
            request.execute()
        } catch (e: EGException) {
            throw e
        } catch (e: Exception) {
            throw ErrorCode.API_REQUEST_FAIL.toException("API Request Failed!! : ${e.message}", e)
        }
        if (response.statusCode != 200) {
            val error = try { JSONObject(bodyOf(response)) } catch (e: JSONException) { null }
            if (error != null && error.has("code"))
                throw ErrorCode.fromResponse(error.getString("code"), error.optString("message"))
        }
        return parser(response) as Any
    }

    fun bodyOf(response: HttpResponse): String = String(response.body, Charsets.UTF_8)

    /** A date in the platform's ISO form (yyyy-MM-dd'T'HH:mm:ssZ), or null. */
    fun parseDate(value: String): Date? = try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(value)
    } catch (e: ParseException) {
        null
    }

    /** A time in seconds since the epoch, or null when not positive. */
    fun dateFromTime(time: Int): Date? = if (time > 0) Date(time * 1000L) else null

    fun <T> getOrThrow(future: FutureTask<T>): T = try {
        future.get()
    } catch (e: ExecutionException) {
        throw e.cause ?: e
    }
}
