package co.ab180.airbridge.internal.util

/** Rejects advertising ids that are empty, all zeros (tracking limited) or not UUID-shaped. */
internal object ReferrerValidator {
    private val uuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    fun isValid(adid: String): Boolean = uuid.matches(adid) && adid.any { it != '0' && it != '-' }
}
