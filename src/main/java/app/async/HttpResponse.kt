/*
 * Holds a response's status, message, headers and body, reading the body fully at construction so
 * the stream may be closed right after.
 */
package app.async

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

class HttpResponse(stream: InputStream?, val statusCode: Int, val message: String,
                   private val headers: Map<String, List<String>>) {
    val body = readBody(stream)

    fun body() = body

    fun code() = statusCode

    fun getStatusMessage() = message

    private fun readBody(stream: InputStream?): ByteArray {
        // A missing stream, such as an absent error stream, gives an empty body.
        if (stream == null) return ByteArray(0)
        val buffer = ByteArrayOutputStream()
        val iterator = ChunkIterator(stream).iterator()
        while (iterator.hasNext()) buffer.write(iterator.next())
        return buffer.toByteArray()
    }

    private class ChunkIterator(stream: InputStream) : Iterator<ByteArray> {
        private val data = ByteArray(2048)
        private val input = BufferedInputStream(stream)
        private var count = 0

        fun iterator() = this

        override fun hasNext(): Boolean {
            // The read happens here, so each hasNext call consumes input and must be followed by
            // next.
            count = input.read(data)
            return count != -1
        }

        /**
         * Copies only the bytes just read, since the 2048-byte buffer is reused and may be partly
         * filled.
         */
        override fun next() = data.copyOfRange(0, count)
    }
}
