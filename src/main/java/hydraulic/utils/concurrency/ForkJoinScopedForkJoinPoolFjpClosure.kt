package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool

/**
 * Pool filter that accepts every [ForkJoinPool].
 */
internal object ForkJoinScopedForkJoinPoolFjpClosure: (ForkJoinPool) -> Boolean {
    override fun invoke(pool: ForkJoinPool): Boolean = true
}
