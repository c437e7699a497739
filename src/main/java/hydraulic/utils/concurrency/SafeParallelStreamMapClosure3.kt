package hydraulic.utils.concurrency

internal object SafeParallelStreamMapClosure3 : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        return p1!!
    }
}
