/*
 * Stream-copy helpers: a buffered copy loop, a variant that closes both streams afterward, and a
 * file writer that copies into a sibling temp file and then moves it over the target path.
 */
package hydraulic.kotlin.utils

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import kotlin.io.path.deleteIfExists
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.jvm.JvmOverloads

@JvmOverloads
fun InputStream.fasterTransferTo(to: OutputStream, bufferSize: Int = 1024*1024) {
    val stream: BufferedInputStream = when (this) {
        is BufferedInputStream -> this
        else -> BufferedInputStream(this, bufferSize)
    }

    val bs = ByteArray(bufferSize)
    while (true) {
        // read returns -1 at end of stream, which ends the loop.
        val read = stream.read(bs).takeIf { it >= 0 } ?: break
        to.write(bs, 0, read)
    }
}

fun OutputStream.transferFromAndClose(from: InputStream) {
    try {
        from.fasterTransferTo(this)
    } finally {
        close()
        from.close()
    }
}

fun Path.setContentTo(stream: InputStream) {
    // Write into a sibling temp file first, then move it over the target.
    val tempFile = resolveSibling(".tmp-$name")
    try {
        tempFile.outputStream().transferFromAndClose(stream)
        tempFile.moveTo(this, overwrite = true)
    } finally {
        // After a successful move the temp file no longer exists, so this delete only removes it
        // after a failure.
        tempFile.deleteIfExists()
    }
}
