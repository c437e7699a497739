@file:JvmName("SafeParallelStreamKt")

package hydraulic.utils.concurrency

import java.util.stream.Stream

/**
 * Like [Stream.parallel], except that errors thrown by operations applied to the stream are collected
 * instead of failing the whole operation, so the remaining elements are still processed.
 */
fun <T> Stream<T>.safeParallel(): Stream<T> = SafeParallelStream.from(this)

/**
 * Turn this [Collection] into a _parallel_ [Stream] but with error suppression. This is a shortcut for converting
 * this [Collection] to a [Stream] and wrapping it the same way as [safeParallel].
 */
fun <T> Collection<T>.safeParallelStream(): Stream<T> = SafeParallelStream.from(this.stream())
