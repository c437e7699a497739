/*
 * Passes every call through to iter, except that next calls checkErrors on the stream after
 * fetching each element and before returning it.
 */
package hydraulic.utils.concurrency

class SafeParallelStreamIteratorClosure internal constructor(
    private val iter: MutableIterator<Any?>,
    private val stream: SafeParallelStream<*>
) : MutableIterator<Any?> by iter {
    override fun next(): Any? {
        val next: Any? = iter.next()
        stream.checkErrors()
        return next
    }
}
