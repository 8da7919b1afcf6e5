package app.async

enum class HttpMethod {
    GET, POST, PUT, DELETE, HEAD;

    // Only POST and PUT carry the parameters in a form body
    fun hasBody(): Boolean = this == POST || this == PUT
}
