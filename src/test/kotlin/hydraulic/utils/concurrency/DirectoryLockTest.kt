/*
 * Tests a lock on a directory that keeps out both other threads and other processes. The lock uses
 * a file named DEFAULT_LOCK_FILE_NAME in the directory, which unlock removes. getOwnerData reports
 * whether this process or another one holds it. For the other-process case, the test starts a
 * second JVM on the same class path, runs this class's main there, and reads the last line it
 * prints.
 */
package hydraulic.utils.concurrency

import java.io.IOException
import java.lang.management.ManagementFactory
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Executors
import kotlin.io.path.createDirectory
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DirectoryLockTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `keeps threads apart and names the owner`() {
        val lock = DirectoryLock.getAndLock(dir)
        // get returns the same object for the same directory, so every caller in this process
        // shares one instance.
        assertSame(lock, DirectoryLock.get(dir))
        val owner = assertIs<DirectoryLock.OwnerData.ThisProcessOwnerData>(lock.getOwnerData())
        assertEquals(Thread.currentThread().name, owner.threadName)

        val other = Executors.newSingleThreadExecutor()
        try {
            // Another thread is refused while this thread holds the lock, so the lock is held per
            // thread, not just per process.
            assertFalse(other.submit<Boolean> { lock.tryLock() }.get())
            lock.unlock()
            assertFalse(dir.resolve(DirectoryLock.DEFAULT_LOCK_FILE_NAME).exists())
            assertNull(lock.getOwnerData())
            // After unlock, the other thread can take the lock. It releases the lock at once, so
            // the pool thread holds nothing when it is shut down.
            assertTrue(other.submit<Boolean> { lock.tryLock().also { if (it) lock.close() } }.get())
        } finally {
            other.shutdown()
        }
    }

    @Test
    fun `a failed attempt leaves the lock free`() {
        // A directory in place of the lock file makes tryLock throw. Once that directory is
        // removed, tryLock succeeds, which shows the failed attempt kept no hold.
        val lockFile = dir.resolve(DirectoryLock.DEFAULT_LOCK_FILE_NAME).createDirectory()
        val lock = DirectoryLock.get(dir)
        assertFailsWith<IOException> { lock.tryLock() }
        lockFile.deleteExisting()
        assertTrue(lock.tryLock())
        lock.unlock()
    }

    @Test
    fun `keeps another process out until unlocked`() {
        val lock = DirectoryLock.getAndLock(dir)
        // The child must report a refusal, see another process as the owner, and find that a
        // second refused try opened no extra file descriptors.
        assertEquals("false OtherProcessOwnerData, 0 files left open", tryLockInOtherProcess())
        lock.unlock()
        assertEquals("true", tryLockInOtherProcess())
    }

    private fun tryLockInOtherProcess(): String {
        // Runs the same java binary and class path as this test, so the child can load
        // DirectoryLock and this class's main.
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), DirectoryLockTest::class.java.name, dir.toString())
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // All output is read before waitFor, so a full pipe can't block the child. Only the last
        // line counts, and the exit code must be 0. Error output goes to this process.
        val output = process.inputStream.bufferedReader().readLines().last()
        assertEquals(0, process.waitFor())
        return output
    }

    companion object {
        /**
         * The cast to UnixOperatingSystemMXBean ties this count to systems whose MXBean implements
         * that interface, and elsewhere it throws ClassCastException.
         */
        private fun openFiles() = (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.UnixOperatingSystemMXBean).openFileDescriptorCount

        // Run by the test in a second JVM: tries the lock and prints what it saw, and, if refused, how many files a second refused try left open.
        @JvmStatic
        fun main(args: Array<String>) {
            val lock = DirectoryLock.get(Paths.get(args[0]))
            if (lock.tryLock()) {
                lock.unlock()
                println("true")
            } else {
                val before = openFiles()
                lock.tryLock()
                println("false " + lock.getOwnerData()!!::class.simpleName + ", ${openFiles() - before} files left open")
            }
        }
    }
}
