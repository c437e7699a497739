package hydraulic.utils.concurrency

internal class ThreadingThreadFactoryNewThreadClosure1x1(
    private val r: Runnable
) : () -> Unit {
    override fun invoke() = r.run()
}
