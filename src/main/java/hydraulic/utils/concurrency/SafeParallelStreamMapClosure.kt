/*
 * Wraps a map function so that a throw is recorded in the stream's errors and that element maps to
 * null.
 */
package hydraulic.utils.concurrency

import java.util.function.Function

internal class SafeParallelStreamMapClosure(
    private val mapper: Function<Any?, Any?>,
    private val stream: SafeParallelStream<*>
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = runCatching {
        mapper.apply(p1)
    }.getOrElse {
        this.stream.errors.add(it)
        null
    }
}
