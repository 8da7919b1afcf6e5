/*
 * Holds a banner's optional date window, name, resource, content type and the Action it triggers.
 */
package app.deferred

import java.util.Date

data class Banner(val begin: Date?, val end: Date?, val name: String, val resource: String, val contentType: String, val action: Action) {
  enum class BannerPhase {
    LANDING, CLOSING
  }

  companion object {
    @JvmField
    val landingPhase = BannerPhase.LANDING
    @JvmField
    val closingPhase = BannerPhase.CLOSING
  }
}
