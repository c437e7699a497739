/*
 * Tests stream helpers. One copies with a buffer smaller than the data, and another copies and
 * then closes both ends. A third replaces a file's content so that a failing source keeps the old
 * content and leaves nothing else behind.
 */
package hydraulic.kotlin.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class InputStreamsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `copies streams and closes both`() {
        // 3000 bytes read with a 1024-byte buffer span two full chunks and a 952-byte tail, so the
        // copy of the last partial buffer is checked too.
        val bytes = ByteArray(3000) { it.toByte() }
        val out = ByteArrayOutputStream()
        ByteArrayInputStream(bytes).fasterTransferTo(out, bufferSize = 1024)
        assertContentEquals(bytes, out.toByteArray())

        // Both overrides bump the same counter, and the test expects 2 after the single
        // transferFromAndClose call.
        var closed = 0
        val input = object : ByteArrayInputStream(bytes) { override fun close() { closed++ } }
        val output = object : ByteArrayOutputStream() { override fun close() { closed++ } }
        output.transferFromAndClose(input)
        assertContentEquals(bytes, output.toByteArray())
        assertEquals(2, closed)
    }

    @Test
    fun `writes a file atomically`() {
        val target = dir.resolve("target.txt")
        target.writeText("old")
        target.setContentTo("new".byteInputStream())
        assertEquals("new", target.readText())

        // This stream throws on its first read, so setContentTo fails. The file must still read
        // "new", and the directory must list only the target.
        val failing = object : InputStream() { override fun read(): Int = throw IOException("broken") }
        assertFailsWith<IOException> { target.setContentTo(failing) }
        assertEquals("new", target.readText())
        assertEquals(listOf(target), dir.listDirectoryEntries())
    }
}
