/*
 * Wraps a noneMatch predicate so that a throw goes to the stream's errors and invoke returns true
 * through the inline getOrElse.
 */
package hydraulic.utils.concurrency

import java.util.function.Predicate

internal class SafeParallelStreamNoneMatchClosure(
    private val predicate: Predicate<Any?>,
    private val stream: SafeParallelStream<*>
) : (Any?) -> Boolean {
    override fun invoke(p1: Any?): Boolean = runCatching {
        predicate.test(p1)
    }.getOrElse {
        this.stream.errors.add(it)
        return true
    }
}
