package hydraulic.utils.concurrency

internal object SafeParallelStreamMapClosure2 : (Any?) -> Boolean {
    override fun invoke(p1: Any?): Boolean = p1 != null
}
