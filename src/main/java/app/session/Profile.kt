package app.session

/** The signed-in account as the game and the SDK read it. */
interface Profile {
    val egId: String
    val principal: String
    val provider: String?
    val loginId: String?
    val token: String?

    fun id(): String = egId
}
