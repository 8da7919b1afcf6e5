/*
 * Collects string-keyed parameters; asMap returns a copy, so later puts don't change maps already
 * handed out.
 */
package app.eg

open class ParamMap protected constructor(private val map: HashMap<String, Any> = HashMap()) {

    fun asMap(): Map<String, Any> {
        return map.toMap()
    }

    fun put(key: String, value: Any) {
        map[key] = value
    }

    companion object {
        @JvmStatic
        fun create() = ParamMap()
    }
}
