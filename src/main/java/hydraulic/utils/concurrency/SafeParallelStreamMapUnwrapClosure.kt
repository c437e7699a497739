/*
 * Returns its argument typed as non-null and throws NullPointerException when it is given null.
 */
package hydraulic.utils.concurrency

internal object SafeParallelStreamMapUnwrapClosure : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        return p1!!
    }
}
