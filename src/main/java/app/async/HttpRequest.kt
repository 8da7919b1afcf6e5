/*
 * Sends one HTTP request and wraps the reply in an HttpResponse. The data map becomes a query
 * string that goes into the URL for body-less methods or into the form body otherwise. The
 * connection and headers are created lazily on the first execute, which sends, reads the response,
 * then disconnects; a later execute reuses that same connection object.
 */
package app.async

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

class HttpRequest(val method: HttpMethod, url: String,
                  requestHeaders: Map<String, String>,
                  data: Map<String, Any?>) {

    /**
     * Pairs are joined with toString and no encoding, so {a=1, b=null} gives a=1&b=null.
     */
    private val query = data.entries.joinToString("&") { "${it.key}=${it.value}" }

    // Requests without a body carry the parameters in the query string
    private val url = if (method.hasBody()) url else
        url + (if (url.indexOf('?') > 0) "&" else "?") + query

    private val connection by lazy {
        val connection = URL(this.url).openConnection() as HttpURLConnection

        if (this.url.startsWith("https:")) {
            val ssl = SSLContext.getInstance("TLS")
            // Null arguments make init use the platform's default key managers, trust managers and
            // random source.
            ssl.init(null, null, null)
            (connection as HttpsURLConnection).sslSocketFactory = ssl.socketFactory
        }

        connection.requestMethod = method.name
        connection.doOutput = method.hasBody()

        connection
    }

    private val headers by lazy {
        val type = "application/x-www-form-urlencoded;charset=utf-8".let {
            // Body-less methods carry their parameters in the URL, so no form content type
            // applies.
            if (method.hasBody()) it else "text/plain"
        }

        mapOf( "Accept" to "*",
               "Accept-Charset" to "utf-8",
               "Cache-Control" to "no-cache",
               "Content-type" to type)
             .toMutableMap().apply {
                 // Caller headers go in last, so they override a default with the same key.
                 putAll(requestHeaders) } }

    fun execute() : HttpResponse {
        val conn = this.connection
        try {
            for ((key, value) in this.headers)
                conn.setRequestProperty(key, value)

            if (method.hasBody()) {
                with(DataOutputStream(conn.outputStream)) {
                    write(query.toByteArray())
                    flush()
                    close()
                }
            } else {
                conn.connect()
                conn.instanceFollowRedirects = true
            }

            return when (conn.responseCode) {
                // Only 200 and 302 read inputStream; any other code reads errorStream, which may
                // be null.
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_MOVED_TEMP ->
                    HttpResponse(
                        conn.inputStream,
                        conn.responseCode,
                        conn.responseMessage ?: "",
                        conn.headerFields)

                else -> HttpResponse(
                    conn.errorStream,
                    conn.responseCode,
                    conn.responseMessage ?: "",
                    conn.headerFields)
            }
        } finally {
            // Runs only after HttpResponse has read the whole body, because its constructor
            // consumes the stream.
            this.connection.disconnect()
        }
    }
}
