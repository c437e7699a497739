/*
 * Wraps a flatMap mapper so that a throw is recorded in the stream's errors instead of
 * propagating.
 */
package hydraulic.utils.concurrency

import java.util.function.Function
import java.util.stream.Stream

internal class SafeParallelStreamFlatMapClosure(
    private val mapper: Function<Any?, Any?>,
    private val stream: SafeParallelStream<*>
) : (Any?) -> Stream<*>? {
    override fun invoke(p1: Any?): Stream<out Any?>? = runCatching {
        mapper.apply(p1) as Stream<out Any?>?
    }.getOrElse {
        this.stream.errors.add(it)
        // Stream.flatMap treats a null mapped stream as empty, so the failing element contributes
        // nothing.
        null
    }

}
