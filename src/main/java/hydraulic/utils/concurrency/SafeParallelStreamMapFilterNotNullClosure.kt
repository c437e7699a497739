/*
 * A predicate object that is true for any non-null value and false for null.
 */
package hydraulic.utils.concurrency

internal object SafeParallelStreamMapFilterNotNullClosure : (Any?) -> Boolean {
    override fun invoke(p1: Any?): Boolean = p1 != null
}
