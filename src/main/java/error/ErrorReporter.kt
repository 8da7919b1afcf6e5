package error

/** The platform's app.eg.StatusChecker as the game (Java) reaches it. */
object ErrorReporter {
    @JvmStatic
    fun getInstance(): app.eg.StatusChecker = app.eg.StatusChecker.instance
}

/** Parameters the game hands to the SDK (app.eg.ParamMap). */
class Params : app.eg.ParamMap() {
    companion object {
        @JvmStatic
        fun create() = Params()
    }
}
