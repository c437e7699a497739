/*
 * Wraps a forEach action so that a throw is recorded in the stream's errors and the remaining
 * elements still run.
 */
package hydraulic.utils.concurrency

import java.util.function.Consumer

internal class SafeParallelStreamForEachClosure(
    private val action: Consumer<Any?>,
    private val stream: SafeParallelStream<*>
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) = runCatching {
        action.accept(p1)
    }.onFailure {
        stream.errors.add(it)
    }.let {}
}
