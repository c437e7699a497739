package hydraulic.utils.grabbag

import java.io.IOException
import java.net.URI

/** An HTTP response whose status code the caller doesn't accept, with the response body. */
class HTTPException(val status: Int, val uri: URI, val body: String) : IOException("HTTP status $status for $uri")
