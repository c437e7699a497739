/*
 * Tests byte helpers. One writes a string and a zero terminator into a ByteBuffer. Others search a
 * buffer or a stream for a byte sequence.
 */
package hydraulic.utils.grabbag

import java.io.BufferedInputStream
import java.io.PushbackInputStream
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BuffersAndStreamsTest {
    @Test
    fun `null-terminated strings`() {
        // "hi" becomes 104, 105 and a terminator 0. "é" in UTF-16BE is 0, -23 (0x00E9) followed by
        // two zero bytes, so the terminator takes the width of one UTF-16 unit.
        val buffer = ByteBuffer.allocate(16).putNullTerminatedString("hi").putNullTerminatedString("é", Charsets.UTF_16BE)
        assertContentEquals(byteArrayOf(104, 105, 0, 0, -23, 0, 0), buffer.array().copyOf(buffer.position()))
    }

    @Test
    fun `finds bytes in a buffer`() {
        val buffer = ByteBuffer.wrap("xxabcdef".toByteArray())
        // The result is a view whose position and limit bound the match, 4 to 6 for "cd". The
        // searched buffer's own position stays 0, and no match gives null.
        val match = buffer.findBytes("cd".toByteArray())!!
        assertEquals(4, match.position())
        assertEquals(6, match.limit())
        assertEquals(0, buffer.position())
        assertEquals(0, buffer.findBytes("xx".toByteArray())!!.position())
        assertNull(buffer.findBytes("fg".toByteArray()))
    }

    @Test
    fun `finds bytes in a stream and stops at the match`() {
        val stream = BufferedInputStream("xxabcdef".byteInputStream())
        // On a stream, the result is the match's offset, and the stream is left just before the
        // match, so the next read gives 'c'. -1 means not found.
        assertEquals(4, stream.findBytes("cd".toByteArray()))
        assertEquals('c'.code, stream.read())

        val atStart = BufferedInputStream("abcdef".byteInputStream())
        assertEquals(0, atStart.findBytes("ab".toByteArray()))
        assertEquals('a'.code, atStart.read())

        assertEquals(-1, "abc".byteInputStream().findBytes("cd".toByteArray()))

        // A partial match that breaks on bytes which begin the sequence again
        val repeated = BufferedInputStream("xaaab".byteInputStream())
        assertEquals(2, repeated.findBytes("aab".toByteArray()))
        assertEquals('a'.code, repeated.read())
        // A PushbackInputStream works too, and "ab" in "aab" is found at 1.
        assertEquals(1, PushbackInputStream("aab".byteInputStream()).findBytes("ab".toByteArray()))
    }
}
