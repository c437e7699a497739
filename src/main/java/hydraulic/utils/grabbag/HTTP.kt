/*
 * Fetches URIs over a lazily built shared HTTP client that follows normal redirects. Every request
 * starts from httpRequest, so the mutable user agent, Accept header and 30-second timeout apply
 * throughout; non-200 answers become HTTPException with status, URI and body.
 */
@file:JvmName("HTTP")

package hydraulic.utils.grabbag

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

/**
 * Read when each request is built, so changes affect only later requests.
 */
var defaultUserAgent = "Hydraulic Utilities"

val httpClient: HttpClient by lazy {
    HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
}

fun httpRequest(uri: URI): HttpRequest.Builder =
    HttpRequest.newBuilder(uri)
        .header("User-Agent", defaultUserAgent)
        .header("Accept", "*/*")
        .timeout(Duration.ofSeconds(30))

fun httpRequest(uri: String): HttpRequest.Builder = httpRequest(URI(uri))

fun URI.requestAsString(): String = String(requestAsBytes(), Charsets.UTF_8)

fun URI.requestAsBytes(): ByteArray {
    val request = httpRequest(this).build()

    Logger.debug { "Fetching $this" }

    val response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
    val bytes = response.body()

    // Any status but 200, even another 2xx, throws with the body decoded as UTF-8.
    return when (val status = response.statusCode()) {
        200 -> bytes
        else -> throw HTTPException(status, this, String(bytes, Charsets.UTF_8))
    }
}

/**
 * Statuses other than 200 and 404, e.g. 500, throw rather than return false.
 */
fun URI.exists(): Boolean {
    val headResponse = head()
    return when {
        headResponse.statusCode() == 200 -> true
        headResponse.statusCode() == 404 -> false
        else -> throw HTTPException(headResponse.statusCode(), this, headResponse.body())
    }
}

fun URI.head(): HttpResponse<String> {
    val request = httpRequest(this)
        .method("HEAD", HttpRequest.BodyPublishers.noBody())
        .build()

    Logger.debug { "Fetching $this via HEAD" }

    return httpClient.send(request, HttpResponse.BodyHandlers.ofString())
}

/**
 * Keys and values are encoded separately: {"a b": "c&d"} gives "a+b=c%26d".
 */
fun urlEncodeMap(map: Map<String, String>): String = map
    .map { (k, v) -> "${URLEncoder.encode(k, Charsets.UTF_8)}=${URLEncoder.encode(v, Charsets.UTF_8)}" }
    .joinToString("&")
