/*
 * Tests an exception type for errors meant for a user. Two checks throw it with a given message. A
 * wrapper turns chosen exception types from a block into it and lets others pass. The test also
 * covers the message forms the type offers.
 */
package hydraulic.utils.error

import java.io.FileNotFoundException
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame

class UserErrorTest {
    @Test
    fun `verify and verifyNotNull`() {
        UserError.verify(true, "unused")
        // verify throws only when the condition is false and uses the message as given.
        // verifyNotNull returns its value when that value is not null.
        assertEquals("bad input", assertFailsWith<UserError> { UserError.verify(false, "bad input") }.message)
        assertEquals("x", UserError.verifyNotNull("x", "unused"))
        assertEquals("missing", assertFailsWith<UserError> { UserError.verifyNotNull(null, "missing") }.message)
    }

    @Test
    fun `rethrow wraps the named types and passes others through`() {
        val io = IOException("disk full")
        // With a message given, the UserError uses that message and keeps the original exception
        // as its cause. Without one, the next check shows the cause's own message is used.
        val wrapped = assertFailsWith<UserError> { UserError.rethrow(IOException::class, "Could not save") { throw io } }
        assertEquals("Could not save", wrapped.message)
        assertSame(io, wrapped.cause)
        assertEquals("disk full", assertFailsWith<UserError> { UserError.rethrow(IOException::class) { throw io } }.message)

        val state = IllegalStateException("bug")
        // An exception type that isn't listed comes out as the same object, unwrapped.
        assertSame(state, assertFailsWith<IllegalStateException> { UserError.rethrow(IOException::class) { throw state } })
        val user = UserError("already")
        // A UserError thrown in the block comes out as the same object and is not wrapped again.
        assertSame(user, assertFailsWith<UserError> { UserError.rethrow(IOException::class) { throw user } })

        val multi = assertFailsWith<UserError> {
            // Several types can be listed, and any one of them that matches causes wrapping.
            UserError.rethrow(IllegalArgumentException::class, FileNotFoundException::class) { throw FileNotFoundException("gone") }
        }
        assertEquals("gone", multi.message)
        assertSame(state, assertFailsWith<IllegalStateException> {
            UserError.rethrow(IllegalArgumentException::class, FileNotFoundException::class) { throw state }
        })
    }

    @Test
    fun `pretty message`() {
        // With markdown = true, the string form of prettyMessage keeps the backticks as written. A
        // plain message comes back as the same text.
        val markdown = UserError("Run `setup` first", markdown = true).prettyMessage
        assertEquals("Run `setup` first", markdown.toString())
        assertEquals("plain", UserError("plain").prettyMessage)
        // A UserError built from a cause alone takes the cause's message.
        assertEquals("cause text", UserError(IOException("cause text")).message)
    }
}
