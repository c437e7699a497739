@file:JvmName("BuffersAndStreams")

package hydraulic.utils.grabbag

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import kotlin.text.Charsets

fun ByteBuffer.putNullTerminatedString(string: String, charset: Charset = Charsets.UTF_8): ByteBuffer {
    put(string.toByteArray(charset))
    when (charset) {
        Charsets.UTF_8 -> put(0)
        Charsets.UTF_16 -> putShort(0)
        Charsets.UTF_32 -> putInt(0)
        else -> put("\u0000".toByteArray(charset))
    }
    return this
}

/**
 * Searches the buffer from index 0 up to its limit for the provided byte sequence.
 * Returns a duplicate of this buffer whose position and limit cover the match, or null if there is none.
 */
fun ByteBuffer.findBytes(bytesToSearchFor: ByteArray): ByteBuffer? {
    (0..limit()-bytesToSearchFor.size).forEach { position ->
        if (bytesToSearchFor.indices.all { bytesToSearchFor[it] == get(position+it) }) {
            return duplicate().position(position).limit(position+bytesToSearchFor.size)
        }
    }

    return null
}

/**
 * Searches forward through the stream from its current position for the provided byte sequence.
 * Returns the offset of the match relative to that position, or -1 if it wasn't found.
 */
fun InputStream.findBytes(bytesToSearchFor: ByteArray): Long {
    var foundAtPosition = -1L
    var progress = 0
    var found = false
    if (markSupported()) this.mark(bytesToSearchFor.size)
    while (true) {
        val byte = this.read()

        if (byte == -1) {
            break
        }

        foundAtPosition++

        if (byte.toByte() != bytesToSearchFor[progress]) {
            // The bytes read since the mark may end with the start of a match: go on from the longest such start.
            val restart = (progress downTo 1).firstOrNull { k ->
                bytesToSearchFor[k - 1] == byte.toByte() && (0 until k - 1).all { bytesToSearchFor[it] == bytesToSearchFor[progress - k + 1 + it] }
            } ?: 0
            if (markSupported()) {
                this.reset()
                this.skipNBytes(progress + 1L - restart)
                this.mark(bytesToSearchFor.size)
                this.skipNBytes(restart.toLong())
            }
            progress = restart
        } else if (progress == bytesToSearchFor.size - 1) {
            found = true
            foundAtPosition -= bytesToSearchFor.size - 1

            if (markSupported()) this.reset()

            break

        } else progress++

    }

    return when (found) {
        true -> foundAtPosition
        false -> -1L
    }
}
