/*
 * Guards a directory with a lock file. `get` hands out one shared `DirectoryLock` per absolute
 * lock-file path. `tryLock` first takes a one-permit semaphore to keep threads of this JVM apart,
 * then opens the file, takes an OS file lock on its first 1024 bytes with backoff retries, and
 * writes owner properties into it. `unlock` closes the channel, deletes the file and returns the
 * permit, so each successful lock must be paired with one `unlock` or `close` on the same
 * instance. `getOwnerData` reads the properties back to tell whether this process or another pid
 * holds the lock.
 */
package hydraulic.utils.concurrency

import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.time.Instant
import java.util.HashMap
import java.util.Properties
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import kotlin.io.path.absolute
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.math.min

import org.tinylog.kotlin.Logger

/**
 * Locks a directory by means of a lock file inside it. Threads of this JVM are kept apart by a
 * semaphore, other processes by a file lock on the lock file. The lock file records the owner's
 * pid, thread name and the time the lock was taken.
 */
class DirectoryLock private constructor(private val absoluteTarget: Path): Lock, AutoCloseable {
    init {
        // The constructor is private and `get` always supplies an absolute path; anything else
        // fails here with IllegalArgumentException.
        require(absoluteTarget.isAbsolute)
    }

    /**
     * Non-null exactly while this instance holds the lock; closing this channel is what releases
     * the OS lock held against other processes.
     */
    private var fileChannel: FileChannel? = null
    // This prevents multiple threads of this JVM from owning this lock at the same time
    private val semaphore = Semaphore(1)

    /**
     * With a zero timeout a contended file lock is still tried once: the loop sleeps 10 ms, the
     * budget drops to 0 − 20 ms, and it returns false.
     */
    override fun tryLock() = tryLock(0, TimeUnit.SECONDS)

    override fun lock() {
        // TimeUnit.toMillis saturates at Long.MAX_VALUE, so the retry budget is effectively
        // unbounded and the boolean result is ignored.
        tryLock(Long.MAX_VALUE, TimeUnit.SECONDS)
    }

    override fun lockInterruptibly() = lock()

    override fun newCondition(): Condition = throw UnsupportedOperationException("Not implemented")

    override fun tryLock(time: Long, unit: TimeUnit): Boolean {
        Logger.trace { "Attempting to lock $absoluteTarget" }
        // Clears the interrupt flag and fails before any permit is taken, so nothing has to be
        // released.
        if (Thread.interrupted()) throw InterruptedException()
        // The semaphore wait and the file-lock retry budget each get the full `time`, so the total
        // wait can exceed it.
        if (!semaphore.tryAcquire(time, unit)) return false
        if (fileChannel != null) return true
        val fileChannel = try {
            // Backoff doubles from 10 ms up to a 1000 ms cap, and the budget is reduced by the
            // already doubled wait. With 100 ms the loop sleeps 10 (budget 80), then 20 (40), then
            // 40 (−40), and gives up after about 70 ms.
            var remainingTime = Duration.ofMillis(unit.toMillis(time))
            var waitTime: Long = 10
            var fc: FileChannel
            while (true) {
                fc = FileChannel.open(
                    absoluteTarget,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE
                )
                // Exclusive lock on bytes 0–1024. A null result means another process holds an
                // overlapping lock, while a lock already held in this JVM throws
                // OverlappingFileLockException instead.
                if (fc.tryLock(0, 1024, false) == null) {
                    fc.close()
                    Logger.trace(
                        "Directory lock is contended. Will retry in $waitTime msec: " +
                                absoluteTarget.parent
                    )
                    Thread.sleep(waitTime)
                    waitTime = min(1000, waitTime * 2)
                    remainingTime = remainingTime.minus(Duration.ofMillis(waitTime))
                    if (remainingTime.isNegative || remainingTime.isZero) {
                        semaphore.release()
                        return false
                    }
                } else if (absoluteTarget.exists()) break
                else fc.close()
            }
            fc
        } catch (e: OverlappingFileLockException) {
            // File locks in the JVM are per process. So if we reach this, it's a bug:
            semaphore.release()
            throw IllegalStateException("Illegal usage of the file locking library. Have you " +
                    "loaded this code into isolated classloaders and then used it with the same " +
                    "cache directory? Or did you take a lock on the $absoluteTarget file in some " +
                    "other way? If so please don't do those things, as it prevents us from " +
                    "handling locks taken by different threads properly.", e)
        } catch (e: Exception) {
            // Any other failure, such as an I/O error or an interrupted sleep, must return the
            // permit, or every later `tryLock` on this instance would block.
            semaphore.release()
            throw e
        }
        try {
            // Written through the locked channel as java.util.Properties using the keys that
            // `getOwnerData` parses; `pid` and `since` are mandatory there.
            val props = Properties()
            props["pid"] = ProcessHandle.current().pid().toString()
            props["since"] = Instant.now().toString()
            props["thread"] = Thread.currentThread().name
            if (stackTracesInLockFiles) {
                props["thread-stack"] = Throwable("Directory lock taken at:").stackTraceToString()
            }
            props.store(Channels.newOutputStream(fileChannel), null)
        } catch (e: Exception) {
            // Closing the channel drops the OS lock, and together with the released permit this
            // leaves the lock not held.
            fileChannel.close()
            semaphore.release()
            throw e
        }
        // Set only after the owner record is written; `unlock` relies on this field being
        // non-null.
        this.fileChannel = fileChannel
        Logger.trace { "Successfully locked $absoluteTarget" }
        return true
    }

    override fun unlock() {
        val fileChannel = this.fileChannel
        // Unlocking an unheld instance throws IllegalStateException before the semaphore is
        // touched, so no extra permit can be created.
        check(fileChannel != null) { "unlock without matching lock call" }
        try {
            // The OS lock is released before the file is deleted. A contender that locks in
            // between finds the file gone and retries, via the `exists` check in `tryLock`.
            fileChannel.close()
            Files.delete(absoluteTarget)
            this.fileChannel = null
            Logger.trace { "Successfully unlocked $absoluteTarget" }
        } finally {
            // The permit is returned even when close or delete throws.
            semaphore.release()
        }
    }

    override fun close() {
        unlock()
    }

    /**
     * Reads the file without taking any lock. Returns null only when no lock file exists, and
     * throws if `pid` or `since` is missing or malformed.
     */
    fun getOwnerData(): OwnerData? {
        try {
            FileChannel.open(absoluteTarget, StandardOpenOption.READ).use { fc ->
                val props = Properties()
                props.load(Channels.newInputStream(fc))
                val pid = props.getProperty("pid")?.toLong() ?:
                    error("Owner data of lock missing PID field.")
                val since = props.getProperty("since")?.let { Instant.parse(it) } ?:
                    error("Owner data of lock missing 'since' timestamp.")
                val threadStack = props.getProperty("thread-stack")
                // A matching pid means a thread of this JVM wrote the file, so the thread name is
                // reported rather than the pid.
                return if (pid == ProcessHandle.current().pid()) {
                    OwnerData.ThisProcessOwnerData(
                        threadName = props.getProperty("thread"),
                        since = since,
                        otherThreadStack = threadStack
                    )
                } else {
                    OwnerData.OtherProcessOwnerData(
                        processID = pid,
                        since = since,
                        otherThreadStack = threadStack
                    )
                }
            }
        } catch (e: NoSuchFileException) {
            return null
        }
    }

    /**
     * The component functions allow destructuring as (threadName, since) or (processID, since).
     */
    sealed class OwnerData(val since: Instant, val otherThreadStack: String?) {

        class ThisProcessOwnerData(
            val threadName: String,
            since: Instant,
            otherThreadStack: String?
        ): OwnerData(since, otherThreadStack) {
            operator fun component1() = threadName

            operator fun component2() = since

            override fun toString(): String {
                // Computed on each call, so the figure grows while the lock is held; `seconds`
                // drops any fraction, e.g. 2.9 s prints as 2.
                val duration = Duration.between(since, Instant.now())
                return "thread '$threadName' locked for ${duration.seconds} seconds"
            }
        }

        class OtherProcessOwnerData(
            val processID: Long,
            since: Instant,
            otherThreadStack: String?
        ): OwnerData(since, otherThreadStack) {
            operator fun component1() = processID

            operator fun component2() = since

            override fun toString(): String {
                val duration = Duration.between(since, Instant.now())
                return "pid $processID locked for ${duration.seconds} seconds"
            }
        }
    }

    companion object {

        const val DEFAULT_LOCK_FILE_NAME = ".lock"

        /**
         * If enabled, the lock file will contain the stack trace of the thread that took the
         * lock, readable later as [OwnerData.otherThreadStack].
         */
        var stackTracesInLockFiles = false

        /**
         * Holds one instance per absolute lock-file path, so every caller for a directory shares
         * the same semaphore and channel. Access is synchronized on the map itself, and entries
         * are never removed.
         */
        private val fileLocks: MutableMap<Path, DirectoryLock> = HashMap()

        @JvmStatic
        @JvmOverloads
        fun get(
            directory: Path,
            lockFileName: String = DEFAULT_LOCK_FILE_NAME
        ): DirectoryLock {
            val absoluteDir = directory.absolute()
            // The directory must already exist; otherwise this throws IllegalArgumentException.
            require(absoluteDir.isDirectory())
            return synchronized(fileLocks) {
                val absoluteTarget = absoluteDir.resolve(lockFileName)
                fileLocks.getOrPut(absoluteTarget) {
                    DirectoryLock(absoluteTarget)
                }
            }
        }

        @JvmStatic
        fun getAndLock(directory: Path): DirectoryLock {
            // Uses the default lock file name and blocks until the lock is held; the caller must
            // later call `unlock` or `close`.
            return get(directory).apply { lock() }
        }
    }
}
