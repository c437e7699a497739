package hydraulic.utils.grabbag

import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.FileSystemException
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.listDirectoryEntries

object UserInput {
    fun url(url: String): URI {
        try {
            var uri = URI(url)

            if (uri.isLazyHTTPS()) {
                if (uri.scheme == "localhost") {
                    uri = URI.create("http://$uri")
                } else {
                    uri = URI.create("https://$uri")
                }
            }

            if (uri.scheme in webURLSchemes) {
                if (uri.path.isNullOrBlank()) uri = uri.resolve("/")
            }
            return uri
        } catch (e: URISyntaxException) {
            throw UserError("URL has a typo or syntax error in it at index ${e.index} (${e.reason}): $url", e)
        }
    }

    /**
     * Returns true if the URI has no scheme, or if its scheme-specific part or host is entirely numeric, which
     * suggests that what parsed as the scheme is really a host name followed by a port.
     */
    private fun URI.isLazyHTTPS(): Boolean {
        if (scheme == null) {
            return true
        }

        if (host == null) {
            val schemeSpecificPart = rawSchemeSpecificPart.substringBefore("/")
            return schemeSpecificPart.isNotBlank() && schemeSpecificPart.all { it.isDigit() }
        }

        return host.all { it.isDigit() }
    }

    /**
     * Brace-expands the input and decides for each entry whether it looks like a local path or a URL, returning the
     * matching URIs. Entries containing `*` are expanded as globs relative to [baseDir].
     *
     * @throws UserError If an entry is an absolute Windows path on another OS, a glob can't be expanded, or an entry
     * is neither an existing path nor a usable URL.
     */
    fun lazyInputToURLs(baseDir: Path?, input: String): List<URI> {
        return braceExpand(input.replace('\\', '/')).flatMap { braceExpandEntry ->
            val scheme = braceExpandEntry.substringBefore(':', "")
            val seemsLikeWindowsPath = scheme.length == 1 && braceExpandEntry.length > 2 && braceExpandEntry[2] == '/'

            if (seemsLikeWindowsPath && !CurrentOperatingSystem.isRunningOnWindows()) {
                throw UserError("Input contains an absolute Windows path, but we're not running on Windows: " +
                        braceExpandEntry
                )
            }

            val seemsLikePOSIXPath = run {
                val firstSegment = braceExpandEntry.substringBefore('/')
                !firstSegment.contains('.') && ':' !in firstSegment
            }

            // Whether the entry should be treated as a local path rather than a URL.
            val seemsLikePathToUs = when {
                braceExpandEntry.startsWith('/') -> true
                braceExpandEntry.startsWith(".") -> true
                seemsLikeWindowsPath -> true
                seemsLikePOSIXPath -> true
                else -> false
            }

            // The local path text for this entry, or null if it isn't one.
            val pathWeEmitIfPathMatchIsntNull: String? = when {
                seemsLikePathToUs -> braceExpandEntry
                scheme == "file" -> {
                    val trimmedForPath = braceExpandEntry.removePrefix("file:").removePrefix("//")
                    UserError.verify(trimmedForPath.isNotBlank(), "file: URL must specify a path.")
                    trimmedForPath
                }
                scheme == "" -> braceExpandEntry
                else -> null
            }

            val pathMatch: List<Path>? = try {
                pathWeEmitIfPathMatchIsntNull?.let { pathText ->
                    if (baseDir != null) {
                        if ('*' in pathText) {
                            try {
                                baseDir.resolve(pathText.substringBeforeLast('/', ".")).listDirectoryEntries(
                                    pathText.substringAfterLast('/', pathText)
                                ).sorted()
                            } catch (e: FileSystemException) {
                                throw UserError("Could not expand glob $pathText", e)
                            }
                        } else {
                            baseDir.resolve(pathText).normalize().takeIf { path ->
                                // Entries that don't look like paths (e.g. `example.com/foo`) are only taken as paths
                                // if their first segment exists under the base directory or the path is readable.
                                if (seemsLikePathToUs) {
                                    return@takeIf true
                                }

                                val firstSegment = Paths.get(pathText).first().toString()
                                if (!baseDir.resolve(firstSegment).exists()) {
                                    path.isReadable()
                                } else {
                                    true
                                }
                            }?.let { listOf(it) }
                        }
                    } else {
                        listOf(Paths.get(pathText))
                    }
                }
            } catch (e: InvalidPathException) {
                null
            }

            (
                pathMatch?.map { it.toUri() }
                ?:
                url(braceExpandEntry).let {
                    // Web URLs without a host are rejected rather than passed on.
                    if (it.scheme in webURLSchemes && it.host == null && '*' !in braceExpandEntry) {
                        throw UserError("Input \"${braceExpandEntry}\" doesn't point to an existing file or directory, and doesn't seem to map to a valid URL.")
                    }

                    listOf(it)
                }
            )
        }.map {
            // JimFS URIs are turned into file URIs with the same path.
            if (it.scheme == "jimfs") {
                URI.create("file://" + it.path)
            } else {
                it
            }
        }
    }

    private val webURLSchemes = setOf("http", "https")
}
