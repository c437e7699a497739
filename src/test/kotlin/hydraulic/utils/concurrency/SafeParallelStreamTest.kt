/*
 * Tests a parallel stream wrapper in which an exception inside a stage doesn't stop work on the
 * other elements. The errors are gathered and thrown at the terminal operation, one as the thrown
 * exception and the rest as suppressed ones. failOnEven gives a predictable mix of results and
 * errors. Without errors, the wrapper has to act as an ordinary stream.
 */
package hydraulic.utils.concurrency

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.stream.Collectors
import java.util.stream.Stream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SafeParallelStreamTest {
    /**
     * Odd numbers map to ten times themselves and even numbers throw, so 3 gives 30 and 4 throws
     * "bad 4".
     */
    private fun failOnEven(i: Int): Int = if (i % 2 == 0) throw IllegalStateException("bad $i") else i * 10

    @Test
    fun `processes all elements and throws at the terminal operation`() {
        val seen = ConcurrentLinkedQueue<Int>()
        // Every element is processed. 1, 3 and 5 reach forEach as 10, 30 and 50, while the three
        // messages from 2, 4 and 6 are found across the thrown exception and its suppressed list.
        val e = assertFailsWith<IllegalStateException> {
            (1..6).toList().safeParallelStream().map(::failOnEven).forEach { seen += it }
        }
        assertEquals(setOf(10, 30, 50), seen.toSet())
        assertEquals(setOf("bad 2", "bad 4", "bad 6"), (listOf(e) + e.suppressed).map { it.message }.toSet())
    }

    @Test
    fun `collect and reduce throw the recorded errors`() {
        val e = assertFailsWith<IllegalStateException> {
            Stream.of(1, 2, 3, 4).safeParallel().map(::failOnEven).collect(Collectors.toList())
        }
        // Of 1 to 4, both 2 and 4 fail, so one error is thrown and the other is its single
        // suppressed exception.
        assertEquals(1, e.suppressed.size)
        assertFailsWith<IllegalStateException> { Stream.of(1, 2).safeParallel().map(::failOnEven).reduce(0) { a, b -> a + b } }
        assertFailsWith<IllegalStateException> {
            // An error thrown in the accumulator of the three-argument collect is also thrown at
            // the end, not lost.
            Stream.of(1, 2).safeParallel().collect({ ArrayList<Int>() }, { list: ArrayList<Int>, i: Int -> list.add(failOnEven(i)) }, { a, b -> a.addAll(b) })
        }
    }

    @Test
    fun `stream operations work without errors`() {
        val s = { Stream.of(5, 3, 1, 4, 2).safeParallel() }
        assertTrue(s().isParallel)
        // Of 5, 3, 1, 4, 2, the odd values sorted are 1, 3, 5. The first two times ten give 10 and
        // 30.
        assertEquals(listOf(10, 30), s().filter { it % 2 == 1 }.sorted().limit(2).map { it * 10 }.collect(Collectors.toList()))
        // Sorted gives 1 to 5, and skipping three leaves 4 and 5. Each then appears twice as
        // itself minus 3, giving 1, 1, 2, 2.
        assertEquals(listOf(1, 1, 2, 2), s().sorted(Comparator.naturalOrder()).skip(3).flatMap { Stream.of(it - 3, it - 3) }.toList())
        assertEquals(15, s().reduce { a, b -> a + b }.get())
        assertEquals(5, s().max(Comparator.naturalOrder()).get())
        assertEquals(1, s().min(Comparator.naturalOrder()).get())
        assertEquals(5, s().distinct().count())
        assertTrue(s().anyMatch { it == 4 } && s().allMatch { it > 0 } && s().noneMatch { it > 5 })
        // After sequential, the source order 5, 3, 1, 4, 2 holds, so findFirst gives 5 and the
        // iterator yields that order.
        assertEquals(5, s().sequential().findFirst().get())
        assertEquals(listOf(5, 3, 1, 4, 2), s().sequential().iterator().asSequence().toList())
    }

    @Test
    fun `a failing filter, peek or comparator drops nothing silently`() {
        // A failure inside filter, peek, a comparator, a match predicate or a stage read through
        // an iterator must still be thrown, rather than just removing the element.
        assertFailsWith<IllegalStateException> { Stream.of(1, 2).safeParallel().filter { failOnEven(it) > 0 }.count() }
        assertFailsWith<IllegalStateException> { Stream.of(1, 2).safeParallel().peek { failOnEven(it) }.toArray() }
        assertFailsWith<IllegalStateException> { Stream.of(1, 2).safeParallel().sorted { a, b -> failOnEven(2); a - b }.toList() }
        assertFailsWith<IllegalStateException> { Stream.of(1, 2).safeParallel().anyMatch { failOnEven(it) > 100 } }
        assertFailsWith<IllegalStateException> { Stream.of(1, 2).safeParallel().map(::failOnEven).iterator().forEach { } }
    }
}
