/*
 * Wraps a Runnable as a no-argument Kotlin function that runs it.
 */
package hydraulic.utils.concurrency

internal class ThreadingThreadFactoryNewThreadClosure(
    private val r: Runnable
) : () -> Unit {
    override fun invoke() = r.run()
}
