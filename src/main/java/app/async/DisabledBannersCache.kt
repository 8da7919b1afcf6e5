package app.async

import app.customtabs.SynchronizedLazy

class DisabledBannersCache(
    function: () -> HashMap<String, HashSet<String>>,
    private val manager: BannerManager,
) : SynchronizedLazy<HashMap<String, HashSet<String>>>(function) {
    // Returns true while the stored value is the same as on the previous check
    override fun isValid(): Boolean {
        if (lastValue == prefs.getString("banner.disabled", "")) {
            return true
        }

        lastValue = prefs.getString("banner.disabled", "")
        return false
    }

    private var lastValue: Any? = Unit
    private val prefs = BannerManager.getPreferences(manager)
}
