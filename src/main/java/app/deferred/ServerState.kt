/*
 * Represents the possible results of parsing a server script: a regular state with banners and
 * resources, a terminated version, maintenance with an expiry date, or an incomplete state
 * carrying an EGException.
 */
package app.deferred

import com.alsavik.framework.core.EGException
import java.text.ParseException
import java.util.Date
import org.json.JSONException

sealed class ServerState {
  companion object {
    /**
     * Delegates to ServerStateParser and may throw any of the three declared exceptions.
     */
    @Throws(EGException::class, ParseException::class, JSONException::class)
    fun parse(script: String): ServerState = ServerStateParser.parse(script)
  }

  data class Regular(
      val region: String,
      val nation: String,
      private val language: String,
      val process: Array<String>,
      val banners: List<Banner>,
      val resources: ResourceBundle,
      val server: String,
      val store: String) : ServerState()

  data class TerminatedVersion(val region: String) : ServerState()

  data class Maintenance(
      val region: String,
      private val status: String,
      val url: String,
      val expire: Date) : ServerState()

  data class Incomplete(val cause: EGException) : ServerState()
}
