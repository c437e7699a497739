/*
 * Gathers small standalone helpers: unwrapping exceptions, timing blocks and logging the elapsed
 * time, copying and locating classpath resources, listing reflected fields, inspecting
 * directories, reading files into byte buffers, and copying or moving files without overwriting.
 * The functions share no state. The only internal dependency is that non-destructive copy and move
 * both pick their target name through the private naming helper at the end.
 */
package hydraulic.kotlin.utils

import hydraulic.kotlin.utils.text.bulletedList
import java.lang.reflect.Field
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.LinkedList
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo
import kotlin.reflect.KClass
import kotlin.reflect.full.isSuperclassOf
import org.tinylog.Logger
import org.tinylog.Supplier

/**
 * Only one level is unwrapped. If the thrown exception's class is `type` or a subclass, its cause
 * is rethrown, or the exception itself when it has no cause. Other exceptions pass through
 * unchanged. With the default `Throwable`, every exception that has a cause gets unwrapped.
 */
inline fun <T> unwrapException(type: KClass<out Throwable> = Throwable::class, block: () -> T): T {
    try {
        return block()
    } catch (e: Throwable) {
        if (type.isSuperclassOf(e::class)) {
            throw e.cause ?: e
        } else {
            throw e
        }
    }
}

/**
 * Follows `cause` links to the last one, so an exception with no cause returns itself.
 */
val Throwable.rootCause: Throwable
    get() {
        var e = this
        while (e.cause != null) {
            e = e.cause!!
        }
        return e
    }

/**
 * Logging happens in `finally`, so failing blocks are timed too and their exception still
 * propagates. Integer division truncates, so 1,999,999 ns reports 1 msec. A threshold of 0 logs
 * every call, and the `Supplier` builds the message only when it is actually logged.
 */
inline fun <T> traceElapsed(message: String, thresholdMsec: Int = 0, block: () -> T): T {
    val t0 = System.nanoTime()
    try {
        return block()
    } finally {
        val t1 = System.nanoTime()
        val elapsedMsec = (t1 - t0) / 1000000
        if (elapsedMsec >= thresholdMsec) {
            Logger.trace(Supplier { "$message [finished, took $elapsedMsec msec]" })
        }
    }
}

/**
 * Same as `traceElapsed` but logs at debug level.
 */
inline fun <T> debugElapsed(message: String, thresholdMsec: Int = 0, block: () -> T): T {
    val t0 = System.nanoTime()
    try {
        return block()
    } finally {
        val t1 = System.nanoTime()
        val elapsedMsec = (t1 - t0) / 1000000
        if (elapsedMsec >= thresholdMsec) {
            Logger.debug(Supplier { "$message [finished, took $elapsedMsec msec]" })
        }
    }
}

/**
 * Sends the timing line to a caller-supplied sink, and the threshold has no default.
 */
@Suppress("unused")
inline fun <T> logElapsed(
    message: String,
    thresholdMsec: Int,
    log: (String) -> Unit,
    block: () -> T
): T {
    val t0 = System.nanoTime()
    try {
        return block()
    } finally {
        val t1 = System.nanoTime()
        val elapsedMsec = (t1 - t0) / 1000000
        if (elapsedMsec >= thresholdMsec) {
            log("$message [finished, took $elapsedMsec msec]")
        }
    }
}

fun Class<*>.copyResourceTo(resourceName: String, target: Path): Path {
    (getResourceAsStream(resourceName)
        ?: throw IllegalArgumentException("Cannot open $resourceName"))
        .use { input ->
            // Determine target path.
            val actualTarget = when {
                // A nonexistent target is used as the file path itself.
                !target.exists() -> target
                // For an existing directory, the file takes the last segment of the resource name,
                // e.g. "/x/a.txt" into dir d gives d/a.txt.
                target.isDirectory() -> target.resolve(Paths.get(resourceName).fileName)
                else -> throw IllegalArgumentException(
                    "Target path $target doesn't exist and is not a directory."
                )
            }

            // `outputStream()` with default options creates or truncates, so a same-named file
            // inside the directory is overwritten.
            actualTarget.outputStream().buffered().use { output ->
                input.transferTo(output)
            }
            return actualTarget
        }
}

fun KClass<*>.copyResourceTo(resourceName: String, target: Path): Path = java.copyResourceTo(resourceName, target)

fun Class<*>.pathToResource(resourceName: String): Path {
    // A missing resource throws `NullPointerException` here. `Paths.get(URI)` needs a file system
    // provider for the URL's scheme.
    val fileUrl = getResource(resourceName)!!
    return Paths.get(fileUrl.toURI())
}

fun KClass<*>.pathToResource(resourceName: String): Path = java.pathToResource(resourceName)

/** All declared fields of this class and its superclasses, superclass fields first. */
val Class<*>.allFields: List<Field>
    get() {
        // Collects each class's fields from the receiver up to, but excluding, `Object`, then
        // reverses them. For C extends B, the order is B's fields, then C's.
        val list = LinkedList<Array<Field>>()
        var cursor: Class<*> = this
        while (cursor != Any::class.java) {
            list.add(cursor.declaredFields)
            cursor = cursor.superclass
        }
        return list.reversed().map { it.toList() }.flatten()
    }

val Path.singleEntryOrNull: Path?
    get() {
        require(isDirectory()) { "Not a directory: $this" }
        // Entries starting with "." are ignored. The result is null when zero or more than one
        // entry remains.
        val paths = listDirectoryEntries().filter { !it.fileName.toString().startsWith(".") }
        return paths.singleOrNull()
    }

val Path.singleEntry: Path
    get() {
        // The error text lists every entry, including the dot-prefixed ones that were skipped.
        return singleEntryOrNull
            ?: error(
                "Expected a single directory entry but found:\n" +
                    listDirectoryEntries()
                        .bulletedList(transform = { it.fileName.toString() })
            )
    }

/** Returns a sorted list of all paths under the receiver path, excluding the receiver itself. */
fun Path.subTree(relative: Boolean = false): List<Path> =
    Files.walk(this).use { stream ->
        stream
            .toList()
            .drop(1)
            .sorted()
            .map { if (relative) it.relativeTo(this) else it }
    }

/**
 * Sizes the buffer from the channel and reads from position 0. `flip()` then sets the limit to the
 * bytes read and resets the position, ready for reading.
 */
fun FileChannel.readToByteBuffer(): ByteBuffer =
    ByteBuffer
        .allocate(size().toInt())
        .also { read(it, 0) }
        .flip()

/**
 * `use` closes the channel once the buffer is filled.
 */
fun Path.readToByteBuffer(): ByteBuffer =
    FileChannel
        .open(this, StandardOpenOption.READ)
        .use { it.readToByteBuffer() }

fun Path.copyToNonDestructively(destination: Path): Path {
    val nonDestructiveDestination = selectNameForNonDestructiveMoveOrCopy(this, destination)
    // `Files.copy` without options fails if the target exists, so a free name is picked first.
    return Files.copy(this, nonDestructiveDestination)
}

fun Path.moveToNonDestructively(destination: Path): Path {
    val nonDestructiveDestination = selectNameForNonDestructiveMoveOrCopy(this, destination)
    return Files.move(this, nonDestructiveDestination)
}

/**
 * Requires a regular file source, otherwise `IllegalArgumentException`.
 */
private fun selectNameForNonDestructiveMoveOrCopy(source: Path, destination: Path): Path {
    require(source.isRegularFile())

    // A directory destination keeps the source's file name inside it.
    var dest = if (destination.isDirectory()) destination.resolve(source.name) else destination
    val destDir = if (destination.isDirectory()) destination else destination.parent

    val nameWithoutExtension = dest.nameWithoutExtension
    val extension = dest.extension

    // Inserts " (i)" before the extension until no regular file has the name. If report.txt and
    // report (1).txt exist, the result is report (2).txt.
    var i = 1
    while (dest.isRegularFile()) {
        dest = if (extension.isEmpty())
            destDir.resolve("$nameWithoutExtension ($i)")
        else
            destDir.resolve("$nameWithoutExtension ($i).$extension")
        ++i
    }

    return dest
}
