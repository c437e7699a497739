/*
 * Tests turning loose user input into URIs. A bare host gets a scheme, and text can expand through
 * braces and globs into files under a base directory. Bad input raises UserError.
 */
package hydraulic.utils.grabbag

import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class UserInputTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `lazy URLs`() {
        // A bare host gets https and a trailing slash when no path is given. localhost:8080 gets
        // http instead, and an explicit scheme is kept.
        assertEquals(URI("https://example.com/"), UserInput.url("example.com"))
        assertEquals(URI("https://example.com:8443/a"), UserInput.url("example.com:8443/a"))
        assertEquals(URI("http://localhost:8080/"), UserInput.url("localhost:8080"))
        assertEquals(URI("ftp://host/x"), UserInput.url("ftp://host/x"))
        assertFailsWith<UserError> { UserInput.url("http://exa mple.com") }
    }

    @Test
    fun `input to URLs`() {
        val a = dir.resolve("a.txt").createFile()
        val b = dir.resolve("b.txt").createFile()
        dir.resolve("c.md").createFile()
        // Brace expansion gives a.txt and b.txt in that order. A glob matches the same two files,
        // skips c.md, and is compared after normalizing.
        assertEquals(listOf(a.toUri(), b.toUri()), UserInput.lazyInputToURLs(dir, "{a,b}.txt"))
        assertEquals(listOf(a.toUri(), b.toUri()), UserInput.lazyInputToURLs(dir, "*.txt").map { it.normalize() })
        assertEquals(listOf(a.toUri()), UserInput.lazyInputToURLs(dir, "file://$a"))
        // A relative path's backslash is read as a separator under dir, and a file: URL passes
        // through.
        assertEquals(listOf(dir.resolve("sub/x").toUri()), UserInput.lazyInputToURLs(dir, "./sub\\x"))
        assertEquals(listOf(URI("https://example.com/x")), UserInput.lazyInputToURLs(dir, "example.com/x"))
    }

    @Test
    fun `brace expansion multiplies, nests and leaves stray braces`() {
        // A null base directory is allowed here, and only the last path segment is compared.
        fun names(input: String) = UserInput.lazyInputToURLs(null, input).map { it.path.substringAfterLast('/') }
        // Adjacent groups multiply, 2 × 2 = 4 names in order. A nested group expands inside its
        // own branch. An unmatched brace and a group with a single choice both stay literal.
        assertEquals(listOf("a1", "a2", "b1", "b2"), names("{a,b}{1,2}"))
        assertEquals(listOf("xa", "xb1", "xb2"), names("x{a,b{1,2}}"))
        assertEquals(listOf("a{b", "{c}"), names("a{b") + names("{c}"))
    }

    @Test
    fun `bad input gives user errors`() {
        // A bare scheme, a space in a host, a Windows drive path, a glob under a missing directory
        // and an empty host each raise UserError.
        assertFailsWith<UserError> { UserInput.lazyInputToURLs(dir, "file:") }
        assertFailsWith<UserError> { UserInput.lazyInputToURLs(dir, "http://exa mple.com") }
        assertFailsWith<UserError> { UserInput.lazyInputToURLs(dir, "C:\\Users\\x") }
        assertFailsWith<UserError> { UserInput.lazyInputToURLs(dir, "missing/*.txt") }
        assertFailsWith<UserError> { UserInput.lazyInputToURLs(dir, "http:///nohost") }
    }
}
