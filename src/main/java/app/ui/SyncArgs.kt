/*
 * Builds a serializable bundle of an egId, provider, user, data map and three callbacks, where the
 * callbacks are marked transient and left out of the serialized form. The nested builder stores
 * each option in one string-keyed map, and build() reads all seven back by key, throwing if any
 * was never set.
 */
package app.ui

import java.io.Serializable

/**
 * egId is private, so after construction only code inside this class can read it.
 */
class SyncArgs(
    private val egId: String,
    val provider: String,
    val user: String,
    val data: Map<*, *>,
    @Transient
    val onComplete: () -> Unit,
    @Transient
    val onConfirm: () -> Unit,
    @Transient
    val onCancel: () -> Unit
) : Serializable {
    
    class SyncArgsBuilder{
        /**
         * Setting the same option twice keeps only the last value.
         */
        private val data = HashMap<String, Any>()
        fun setEgId(egId: String): SyncArgsBuilder{
            data["egId"] = egId
            return this
        }
        fun setProvider(provider: String): SyncArgsBuilder{
            data["provider"] = provider
            return this
        }
        fun setUser(user: String): SyncArgsBuilder{
            data["user"] = user
            return this
        }
        fun setData(data: Map<*, *>): SyncArgsBuilder{
            this.data["data"] = data
            return this
        }
        
        fun setOnComplete(onComplete: () -> Unit): SyncArgsBuilder{
            data["onComplete"] = onComplete
            return this
        }
        fun setOnConfirm(onConfirm: () -> Unit): SyncArgsBuilder{
            data["onConfirm"] = onConfirm
            return this
        }
        fun setOnCancel(onCancel: () -> Unit): SyncArgsBuilder{
            data["onCancel"] = onCancel
            return this
        }
        // Every option is required; a missing one fails the build.
        @Suppress("UNCHECKED_CAST")
        private fun <T: Any> extractOptionValue(identifier: String): T{
            // The key check comes first because reading a missing key would give null rather than
            // fail.
            if(data.containsKey(identifier)){
                return data[identifier] as T
            } else {
                throw Exception("could not find such option value!! : $identifier")
            }
        }
        fun build(): SyncArgs{
            return SyncArgs(
                extractOptionValue("egId"),
                extractOptionValue("provider"),
                extractOptionValue("user"),
                extractOptionValue("data"),
                extractOptionValue("onComplete"),
                extractOptionValue("onConfirm"),
                extractOptionValue("onCancel")
            )
        }
    }
    
    
    
}
