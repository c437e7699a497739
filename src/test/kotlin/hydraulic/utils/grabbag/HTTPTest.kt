/*
 * Tests HTTP helpers against a local server that is started before each test and stopped after it.
 * /hello echoes the User-Agent, /broken answers 500, and any other path answers 404.
 */
package hydraulic.utils.grabbag

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HTTPTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    @BeforeTest
    fun start() {
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, body) = when (exchange.requestURI.path) {
                "/hello" -> 200 to "hello ${exchange.requestHeaders.getFirst("User-Agent")}"
                "/broken" -> 500 to "oops"
                else -> 404 to "not here"
            }
            val bytes = body.toByteArray()
            // For HEAD, a length of -1 tells the server no body follows, and nothing is written.
            exchange.sendResponseHeaders(status, if (exchange.requestMethod == "HEAD") -1 else bytes.size.toLong())
            exchange.responseBody.use { if (exchange.requestMethod != "HEAD") it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `gets, checks existence and reports HTTP errors`() {
        // The echoed header shows that the helpers send "Hydraulic Utilities" as the User-Agent.
        assertEquals("hello Hydraulic Utilities", URI("$base/hello").requestAsString())
        assertEquals(200, URI("$base/hello").head().statusCode())
        assertTrue(URI("$base/hello").exists())
        // exists is false for a 404. A 500 is instead thrown as HTTPException, as the last check
        // shows.
        assertFalse(URI("$base/missing").exists())

        // requestAsBytes throws for a 404 and carries the status and body. Its message names both
        // the status and the path.
        val e = assertFailsWith<HTTPException> { URI("$base/missing").requestAsBytes() }
        assertEquals(404, e.status)
        assertEquals("not here", e.body)
        assertTrue("404" in e.message!! && "/missing" in e.message!!)
        assertEquals(500, assertFailsWith<HTTPException> { URI("$base/broken").exists() }.status)
    }

    @Test
    fun `encodes maps for URLs`() {
        // Space becomes +, & becomes %26 and é becomes its UTF-8 bytes %C3%A9. The pairs are
        // joined with &.
        assertEquals("a+b=c%26d&e=%C3%A9", urlEncodeMap(mapOf("a b" to "c&d", "e" to "é")))
    }
}
