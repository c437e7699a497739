/*
 * Tests assertion helpers against thrown exceptions and temporary files. One helper expects an
 * exception of a given type whose message contains a given text. Two path checks return the path
 * when it is an existing file or an existing directory. Another check rejects blank strings. JUnit
 * gives each test a fresh directory in dir.
 */
package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class AssertionsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `expected exceptions`() {
        // assertThrowsWithMessage returns the exception it caught, and "disk" matching "disk full"
        // shows that the text need not be the whole message.
        val e = assertThrowsWithMessage<IOException>("disk") { throw IOException("disk full") }
        assertEquals("disk full", e.message)
        // Each of these three calls must fail: the first because nothing is thrown, the second
        // because the message differs, and the third because error() throws IllegalStateException
        // rather than IOException.
        assertFailsWith<AssertionError> { assertThrowsWithMessage<IOException>("disk") {} }
        assertFailsWith<AssertionError> { assertThrowsWithMessage<IOException>("disk") { throw IOException("other") } }
        assertFailsWith<AssertionError> { assertThrowsWithMessage<IOException>("disk") { error("disk") } }
    }

    @Test
    fun `existing paths`() {
        val file = dir.resolve("f").createFile()
        val sub = dir.resolve("d").createDirectory()
        assertEquals(file, file.verifyIsExistingFile())
        assertEquals(sub, sub.verifyIsExistingDirectory())
        assertFailsWith<IllegalArgumentException> { sub.verifyIsExistingFile() }
        assertFailsWith<IllegalArgumentException> { file.verifyIsExistingDirectory() }
        // A missing path gives ExtendedNoSuchFileException, and the reason passed in is kept in
        // requiredBecause.
        val e = assertFailsWith<ExtendedNoSuchFileException> { dir.resolve("g").verifyExists("Settings live there") }
        assertEquals("Settings live there", e.requiredBecause)
    }

    @Test
    fun `non-blank strings`() {
        assertEquals("x", "x".nb)
        assertEquals("x", "x".checkNonBlank())
        assertFailsWith<IllegalStateException> { " ".nb }
    }
}
