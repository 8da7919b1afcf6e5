/*
 * Caches banners per placement as JSON in private preferences, downloads image resources into
 * dated folders under filesDir, and tracks which banners were disabled today. storeBanners
 * serializes on a background executor, downloading images as it goes; getBanners and
 * hasUndisplayedBanners read that JSON back and hide names in today's disabled set. Construction
 * deletes folders from past days. The disabled map is loaded lazily through DisabledBannersCache
 * and persisted by saveDisabled.
 */
package app.async

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Context
import android.util.Base64
import android.util.Log
import app.deferred.Action
import app.deferred.Banner
import app.log.LogTags
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Calendar
import java.util.Date

class BannerManager internal constructor(private val context: Context) {
    private val prefs: SharedPreferences =
            context.getSharedPreferences("com.alsavik.framework.banners", Context.MODE_PRIVATE)

    /**
     * Decodes the Base64, Java-serialized map and drops every key except today, so only the
     * current day's disabled names survive. Any decoding or cast failure removes the stored value
     * and starts from an empty set for today.
     */
    private val disabledBanners = DisabledBannersCache({
        val map = prefs.getString("banner.disabled", null)?.let {
            try {
                val container = ObjectInputStream(ByteArrayInputStream(Base64.decode(it, Base64.DEFAULT)))
                        .use { stream -> stream.readObject() as HashMap<String, HashSet<String>> }
                container.keys.filter { key -> key != today }.forEach { key -> container.remove(key) }
                container.getOrPut(today) { hashSetOf() }
                container
            } catch (ex: Throwable) {
                prefs.edit().remove("banner.disabled").apply()
                null
            }
        }
        map ?: hashMapOf(today to hashSetOf())
    }, this)
    /**
     * Delegation reads the map through DisabledBannersCache, which checks whether the stored
     * string changed.
     */
    private val disabled: HashMap<String, HashSet<String>> by disabledBanners

    /**
     * Date key for the disabled map, in the form year.month.day.
     */
    private val today: String
        get() = FormatUtils.formatDate(Date(System.currentTimeMillis()), "yyyy.MM.dd")

    private fun getBannerFolder(banner: Banner): String {
        // Banners with an end date go under year/month/day folders, which deleteStaleFiles prunes;
        // banners without one share the "ordinary" folder.
        val folder = banner.end?.let { FormatUtils.formatDate(it, "yyyy/MM/dd") } ?: "ordinary"
        return "eg/framework/banners/$folder"
    }

    private fun getBannerPath(banner: Banner): String {
        // The file name is the MD5 hex of the resource, so banners with the same resource share
        // one cached file.
        return "${getBannerFolder(banner)}/${FormatUtils.md5Hex(banner.resource)}"
    }

    private class BannerSaveAction(
            private val banners: Array<out Banner>,
            private val manager: BannerManager,
            private val placement: Banner.BannerPhase) : () -> Unit {
        override fun invoke() {
            // mapNotNull drops banners whose toJson failed, so a failed download leaves that
            // banner out of the stored list.
            val json = JSONArray(banners.mapNotNull { it.toJson(manager) })
            getPreferences(manager).edit()
                    .putString("banner.placement.${placement.name}", json.toString())
                    .apply()
        }
    }

    init {
        deleteStaleFiles()
    }

    private fun deleteStaleFiles() {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        // Accepts entries whose numeric name is lower than the given value
        val filter: (Int, File, String) -> Boolean = { limit, _, name ->
            name.toIntOrNull()?.let { it < limit } ?: false
        }

        // Three passes: year folders before this year, month folders of this year before this
        // month, then day folders of this month before today. A missing directory makes list
        // return null, so the pass is skipped.
        File("${context.filesDir.absolutePath}/eg/framework/banners")
                .list { dir, name -> filter(year, dir, name) }?.forEach { item ->
            File("${context.filesDir.absolutePath}/eg/framework/banners/${item}").deleteRecursively()
        }
        File("${context.filesDir.absolutePath}/eg/framework/banners/${year}")
                .list { dir, name -> filter(month, dir, name) }?.forEach { item ->
            File("${context.filesDir.absolutePath}/eg/framework/banners/${year}/${item}").deleteRecursively()
        }
        // The month folder is zero-padded, for example 3 becomes "03", to match the "MM" pattern
        // used by getBannerFolder.
        File("${context.filesDir.absolutePath}/eg/framework/banners/${year}/${"%02d".format(month)}")
                .list { dir, name -> filter(day, dir, name) }?.forEach { item ->
            File("${context.filesDir.absolutePath}/eg/framework/banners/${year}/${"%02d".format(month)}/${item}")
                    .deleteRecursively()
        }
    }

    fun getBanners(placement: Banner.BannerPhase): List<Banner> {
        val json = JSONArray(
                prefs.getString("banner.placement.${placement.name}", "[]"))

        val list = (0 until json.length()).map { i ->
            val item = json[i] as JSONObject
            fun parseDate(key: String) = if (item.isNull(key)) null
            else FormatUtils.getIsoFormatter().parse(item.getString(key))

            val begin = parseDate("begin")
            val end = parseDate("end")
            val name = item.getString("name")
            val resource = item.getString("resource")
            val contentType = item.getString("contentType")
            val actionBody = item.getJSONObject("action")
            // "None", as written by toJson, and any unknown type fall through to NoAction.
            val action = when (actionBody.getString("type")) {
                "WV" -> Action.WebView(actionBody.getString("url"), actionBody.getString("button"))
                "WB" -> Action.WebBrowser(actionBody.getString("url"), actionBody.getString("button"))
                else -> Action.NoAction
            }
            Banner(begin, end, name, resource, contentType, action)
        }.toList()

        // A banner is kept only when today's set exists and does not contain its name.
        return list.filter { banner -> disabled[today]?.let { !it.contains(banner.name) } ?: false }
    }

    fun hasUndisplayedBanners(placement: Banner.BannerPhase): Boolean {
        val origin = prefs.getString("banner.placement.${placement.name}", "[]")
        // Skips parsing when the stored text is exactly an empty array or the key is absent.
        if (origin == "[]")
            return false

        val json = JSONArray(origin)
        val names = (0 until json.length()).map { i -> (json[i] as JSONObject).getString("name") }.toTypedArray()
        return names.any { name -> disabled[today]?.let { !it.contains(name) } ?: false }
    }

    /**
     * Downloads image content only when the file is not already cached, so each resource is
     * fetched once per folder. Any exception returns null instead of a JSON object.
     */
    private fun Banner.toJson() = try {
        if (contentType.contains("image")) {
            val file = File("${context.filesDir.absolutePath}/${getBannerPath(this)}")
            if (!file.exists()) {
                val bytes = HttpRequest(HttpMethod.GET, resource, emptyMap(), emptyMap()).execute().body
                // Creates the dated folder before writing, because outputStream fails when the
                // parent directory is missing.
                File("${context.filesDir.absolutePath}/${getBannerFolder(this)}").mkdirs()
                file.outputStream().use { it.write(bytes) }
                Log.d(LogTags.banners, "Download banner resource : $resource")
            }
        }

        JSONObject().apply {
            put("name", name)
            put("begin", begin?.let { FormatUtils.formatWithPattern(it) })
            put("end", end?.let { FormatUtils.formatWithPattern(it) })
            put("resource", resource)
            put("contentType", contentType)

            val body = JSONObject()
            when (action) {
                Action.NoAction -> body.put("type", "None")

                is Action.WebView -> {
                    body.put("type", "WV")
                    body.put("button", action.button)
                    body.put("url", action.url)
                }

                is Action.WebBrowser -> {
                    body.put("type", "WB")
                    body.put("button", action.button)
                    body.put("url", action.url)
                }
            }
            put("action", body)
        }
    } catch (ex: Exception) {
        Log.d(LogTags.banners, "Fail to store banner resource. : ${ex.message}")
        null
    }

    fun loadBitmap(banner: Banner): Bitmap? {
        val file = File("${context.filesDir.absolutePath}/${getBannerPath(banner)}")
        // Returns null for non-image banners and for images whose download failed.
        return if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
    }

    fun storeBanners(placement: Banner.BannerPhase, vararg banners: Banner) {
        val action = BannerSaveAction(banners, this, placement)
        // Runs off the caller's thread, since toJson may perform network requests.
        BackgroundExecutor().execute { action() }
    }

    fun saveDisabled(banners: Array<Banner>) {
        // Returns without rewriting preferences when there is nothing to add.
        if (banners.isEmpty())
            return

        for (banner in banners)
            // The safe call makes this a no-op if today's key is absent.
            disabled[today]?.add(banner.name)

        // Serializes the whole map, including today's key, and stores it as Base64 under the same
        // key that the loader decodes.
        ByteArrayOutputStream().use { container ->
            ObjectOutputStream(container)
                    .use { it.writeObject(disabled) }

            val origin = Base64.encodeToString(container.toByteArray(), Base64.DEFAULT)
            prefs.edit()
                    .putString("banner.disabled", origin)
                    .apply()
        }
    }

    /**
     * Exposes private members to BannerSaveAction and DisabledBannersCache, which sit outside the
     * instance scope.
     */
    companion object {
        fun getToday(manager: BannerManager) = manager.today

        fun getPreferences(manager: BannerManager) = manager.prefs

        fun Banner.toJson(manager: BannerManager) = manager.run { toJson() }
    }
}
