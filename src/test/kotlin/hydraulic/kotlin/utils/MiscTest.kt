/*
 * Tests several helpers. The first group unwraps an exception of a named type to its cause, finds
 * a root cause, and times a block, logging only when a threshold is exceeded. The next group finds
 * and copies class-path resources and lists fields along a class hierarchy. The last group checks
 * file helpers for a single directory entry, recursive listing, reading into a buffer, and copying
 * or moving without overwriting. Each test gets its own temporary dir.
 */
package hydraulic.kotlin.utils

import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import kotlin.io.path.createDirectories
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class MiscTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `exceptions and timing`() {
        val cause = IOException("inner")
        // When the block throws the named wrapper type, unwrapException rethrows its cause. The
        // next check shows that an exception of any other type passes through unchanged.
        assertSame(cause, assertFailsWith<IOException> { unwrapException(ExecutionException::class) { throw ExecutionException(cause) } })
        assertFailsWith<IllegalStateException> { unwrapException(ExecutionException::class) { throw IllegalStateException(cause) } }
        assertSame(cause, RuntimeException(ExecutionException(cause)).rootCause)

        val logged = mutableListOf<String>()
        // Both logElapsed calls return the block's value. A threshold of 0 logs one line, but a
        // trivial block stays under the 60_000 threshold, so the log still holds only one line.
        assertEquals(42, logElapsed("step", 0, { logged += it }) { 42 })
        assertTrue(logged.single().startsWith("step [finished, took "))
        assertEquals(0, logElapsed("slow step", 60_000, { logged += it }) { 0 })
        assertEquals(1, logged.size)
        assertEquals(1, traceElapsed("trace") { 1 })
        assertEquals(2, debugElapsed("debug") { 2 })
    }

    open class Base { val a = 1 }
    class Derived : Base() { val b = 2 }

    @Test
    fun `resources and reflection`() {
        // This test's own compiled class serves as the resource, so it is both the copy source and
        // the expected bytes; a missing name gives IllegalArgumentException.
        val original = MiscTest::class.pathToResource("MiscTest.class")
        val copied = MiscTest::class.copyResourceTo("MiscTest.class", dir)
        assertEquals(dir.resolve("MiscTest.class"), copied)
        assertContentEquals(original.readBytes(), copied.readBytes())
        assertFailsWith<IllegalArgumentException> { MiscTest::class.copyResourceTo("Missing.class", dir) }
        // allFields lists the superclass field a before the subclass field b.
        assertEquals(listOf("a", "b"), Derived::class.java.allFields.map { it.name })
    }

    @Test
    fun files() {
        val sub = dir.resolve("sub").createDirectory()
        // An empty directory gives null. A name starting with a dot is not counted, so singleEntry
        // still finds only.txt until a second visible file makes it throw.
        assertNull(sub.singleEntryOrNull)
        val only = sub.resolve("only.txt").createFile()
        sub.resolve(".hidden").createFile()
        assertEquals(only, sub.singleEntry)
        sub.resolve("second").createFile()
        assertFailsWith<IllegalStateException> { sub.singleEntry }

        dir.resolve("a/b").createDirectories()
        // With relative = true, paths come out relative to dir, without dir itself, and in this
        // exact order: each directory before its contents, with names in alphabetical order.
        assertEquals(listOf("a", "a/b", "sub", "sub/.hidden", "sub/only.txt", "sub/second"), dir.subTree(relative = true).map { it.toString() })

        only.writeText("content")
        assertEquals("content", Charsets.UTF_8.decode(only.readToByteBuffer()).toString())

        val target = dir.resolve("a")
        // A first copy keeps the name. A second copy gets " (1)" before the extension, and moving
        // onto the taken only.txt picks the next free name, " (2)", and keeps the content.
        assertEquals(target.resolve("only.txt"), only.copyToNonDestructively(target))
        assertEquals(target.resolve("only (1).txt"), only.copyToNonDestructively(target))
        assertEquals(target.resolve("only (2).txt"), only.moveToNonDestructively(target.resolve("only.txt")))
        assertEquals("content", target.resolve("only (2).txt").readText())
    }
}
