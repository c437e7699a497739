/*
 * Tests a thread factory that names its threads with a prefix and a count starting at 1 and makes
 * them daemons. It passes each uncaught error, with its thread, to an onError callback. Two more
 * helpers set a thread name or a logging scope only for the length of a block.
 */
package hydraulic.utils.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ThreadingTest {
    @Test
    fun `thread factory names threads, runs the task and reports its error`() {
        // Futures carry results out of the new threads, and their 10-second timeouts turn a hang
        // into a failure instead of a stuck test.
        val error = CompletableFuture<Pair<String, Throwable>>()
        val factory = threadFactory("worker", onError = { t, e -> error.complete(t.name to e) })
        val ran = CompletableFuture<String>()
        val first = factory.newThread { ran.complete(Thread.currentThread().name) }
        assertTrue(first.isDaemon)
        first.start()
        assertEquals("worker 1", ran.get(10, TimeUnit.SECONDS))

        // The second thread made by the factory is numbered 2. Its uncaught exception reaches
        // onError together with that thread.
        factory.newThread { throw IllegalStateException("boom") }.start()
        val (name, e) = error.get(10, TimeUnit.SECONDS)
        assertEquals("worker 2", name)
        assertEquals("boom", e.message)
    }

    @Test
    fun `scoped thread name and logging scope are restored`() {
        val thread = Thread.currentThread()
        val before = thread.name
        // The name is visible inside the block, and the old name is back once the block returns.
        assertEquals("inner", thread.renameForScope("inner") { thread.name })
        assertEquals(before, thread.name)

        assertNull(currentLoggingScopeName)
        // The inner scope shows inside the nested call, and the outer one is current again after
        // it. No scope remains outside either call.
        val seen = runWithLoggingScope<List<String?>>("outer") {
            listOf(currentLoggingScopeName, runWithLoggingScope<String?>("inner") { currentLoggingScopeName }, currentLoggingScopeName)
        }
        assertEquals(listOf("outer", "inner", "outer"), seen)
        assertNull(currentLoggingScopeName)
    }
}
