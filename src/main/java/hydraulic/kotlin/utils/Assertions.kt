/*
 * Test and precondition helpers. One runs a block and checks that it throws the given exception
 * type with a message (or its cause's message) containing a substring. Others check that a path
 * exists and is a readable file or directory, and that a string is non-blank.
 */
package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile

inline fun <reified E : Throwable> assertThrowsWithMessage(substring: String, body: () -> Unit): E {
    val error = try {
        body()
        null
    } catch (e: Throwable) {
        e
    } ?: throw AssertionError("No exception was thrown when a ${E::class.simpleName} should have been.")

    if (error is E) {
        // The cause's message is checked before the exception's own, so a wrapped exception is
        // matched by its inner text; a cause with no message falls back to the outer message.
        val message = error.cause?.message ?: error.message
        ?: throw AssertionError("An exception was thrown without any message", error)
        if (substring !in message)
            throw AssertionError("Exception ${error::class.simpleName} didn't have expected message substring '$substring': $message", error)

        return error
    } else
        throw AssertionError(
            "Expected an exception of type ${E::class.simpleName} but got ${error::class.qualifiedName}" +
                    " (looking for substring $substring)",
            error,
        )
}

fun Path.verifyExists(requiredBecause: String? = null) = ExtendedNoSuchFileException.assert_(this, requiredBecause)

fun Path.verifyIsExistingFile() = verifyExists().also {
    require(isReadable() && isRegularFile())
}

fun Path.verifyIsExistingDirectory()= verifyExists().also {
    require(isReadable() && isDirectory())
}

inline fun String.assertNonBlank() = also { assert(!isBlank()) }
inline fun String.checkNonBlank() = also { check(!isBlank()) }
/**
 * Reading nb throws IllegalStateException on a blank string, while assertNonBlank only fails when
 * JVM assertions are enabled.
 */
inline val String.nb inline get() = checkNonBlank()
