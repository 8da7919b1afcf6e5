package app.purchase.model

/** Sign-in providers of the platform. */
enum class Provider {
    GOOGLE,
    FACEBOOK
}
