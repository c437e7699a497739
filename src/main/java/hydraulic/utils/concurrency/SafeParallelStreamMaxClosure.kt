/*
 * Wraps a max comparator so that a throw is recorded in the stream's errors and the pair compares
 * as equal (0).
 */
package hydraulic.utils.concurrency

import java.util.Comparator

internal class SafeParallelStreamMaxClosure(
    private val comparator: Comparator<Any?>,
    private val stream: SafeParallelStream<*>
) : (Any?, Any?) -> Int {
    override fun invoke(p1: Any?, p2: Any?): Int = runCatching {
        this.comparator.compare(p1, p2)
    }.getOrElse {
        this.stream.errors.add(it)
        0
    }
}
