/*
 * Wraps a java.util.stream.Stream so that exceptions thrown by caller-supplied lambdas are caught
 * one element at a time instead of aborting the pipeline, and records them in a
 * ConcurrentLinkedQueue that every derived wrapper shares. Intermediate operations wrap the
 * source's matching stage and pass the same queue along, so a failure in filter or map is only
 * recorded once a terminal operation pulls elements through. Terminal operations run on the source
 * and then call checkErrors, which throws the first recorded error with the rest attached as
 * suppressed. Collect and reduce go through CollectorWrapper, whose finisher performs that check
 * instead. A failing element is dropped or given a neutral value (false, an empty stream, a
 * comparison of 0) so the other elements are still processed.
 */
package hydraulic.utils.concurrency

import java.util.Comparator
import java.util.Optional
import java.util.Spliterator
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.function.BiConsumer
import java.util.function.BiFunction
import java.util.function.BinaryOperator
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.IntFunction
import java.util.function.Predicate
import java.util.function.Supplier
import java.util.function.ToDoubleFunction
import java.util.function.ToIntFunction
import java.util.function.ToLongFunction
import java.util.stream.Collector
import java.util.stream.Collectors
import java.util.stream.DoubleStream
import java.util.stream.IntStream
import java.util.stream.LongStream
import java.util.stream.Stream

/**
 * SafeParallelStream is a wrapper for a parallel Stream that handles exceptions thrown during the stream's execution.
 * It provides the same methods as the standard Stream, but catches exceptions thrown by the functions passed to it and
 * stores them in a queue. When the stream is terminated, these exceptions are thrown to the caller.
 *
 * @param source The source stream to wrap.
 * @param errors A queue of exceptions caught while processing the stream.
 * @param T The type of the stream's elements.
 */
internal class SafeParallelStream<T> private constructor(
    val source: Stream<T>,
    val errors: ConcurrentLinkedQueue<Throwable> = ConcurrentLinkedQueue(),
) : Stream<T> {

    /**
     * Returns whether all of the elements in this stream match the provided predicate.
     * If the stream is terminated by this method, any exceptions thrown by the predicate are thrown to the caller.
     *
     * @param predicate The predicate to test each element against.
     * @return true if all elements in the stream match the predicate, false otherwise.
     */
    override fun allMatch(predicate: Predicate<in T>): Boolean {
        // A throwing predicate counts as false, so allMatch short-circuits on that element; for 1,
        // 2, 3 with the predicate throwing on 2, the source returns false and may skip 3.
        val result = source.allMatch { t ->
            runCatching { predicate.test(t) }.let { outcome ->
                outcome.getOrNull() ?: false.also { errors.add(outcome.exceptionOrNull()!!) }
            }
        }
        // The result is returned only when no lambda in this or any upstream wrapper failed;
        // otherwise the first recorded exception propagates and the boolean is lost.
        checkErrors()
        return result
    }

    /**
     * Returns whether any of the elements in this stream match the provided predicate.
     * If the stream is terminated by this method, any exceptions thrown by the predicate are thrown to the caller.
     *
     * @param predicate The predicate to test each element against.
     * @return true if any of the elements in the stream match the predicate, false otherwise.
     */
    override fun anyMatch(predicate: Predicate<in T>): Boolean {
        // Here a throwing predicate counts as no match, so the search goes on; for 1, 2, 3 with
        // the predicate throwing on 2 and matching 3, the source returns true, yet the check below
        // still throws.
        val result = source.anyMatch { t ->
            runCatching { predicate.test(t) }.let { outcome ->
                outcome.getOrNull() ?: false.also { errors.add(outcome.exceptionOrNull()!!) }
            }
        }
        checkErrors()
        return result
    }

    /**
     * Closes the source stream.
     */
    override fun close() {
        source.close()
    }

    /**
     * Performs an in-place mutable reduction operation on the elements of this stream, using the provided collector.
     *
     * @param collector The collector to use for the reduction.
     * @return The result of the reduction operation.
     */
    override fun <R : Any?, A : Any?> collect(collector: Collector<in T, A, R>): R {
        // There is no checkErrors call here because the wrapper's finisher throws recorded errors
        // once the final container is built, and accumulator failures are caught inside the
        // wrapper.
        val wrappedCollector = CollectorWrapper(collector)
        return source.collect(wrappedCollector)
    }

    /**
     * Performs an in-place mutable reduction operation on the elements of this stream, using the provided accumulator
     * and combiner functions.
     *
     * @param supplier The supplier of the mutable result container.
     * @param accumulator The accumulator function to combine the elements.
     * @param combiner The combiner function to combine the results.
     * @return The result of the reduction operation.
     */
    override fun <R : Any?> collect(
        supplier: Supplier<R>?,
        accumulator: BiConsumer<R, in T>?,
        combiner: BiConsumer<R, R>
    ): R {
        // Collector.of needs a BinaryOperator combiner, so the caller's BiConsumer is adapted by
        // merging the second container into the first.
        val collector = Collector.of(
            supplier,
            accumulator,
            { t: R, u: R ->
                combiner.accept(t, u)
                // Returning t keeps the three-argument collect contract, where results are merged
                // into the left container.
                t
            }
        )
        val wrappedCollector = CollectorWrapper(collector)
        return source.collect(wrappedCollector)
    }

    /**
     * Returns the number of elements in this stream.
     * If the stream is terminated by this method, any collected exceptions are thrown to the caller.
     *
     * @return The number of elements in the stream.
     */
    override fun count(): Long {
        // count passes no lambda of its own; the check surfaces errors that upstream stages such
        // as map or filter recorded while the elements were counted.
        val result = source.count()
        checkErrors()
        return result
    }

    /**
     * Creates a new wrapper for the result of the `distinct()` operation on the source stream.
     *
     * @return A new wrapper for the result of the `distinct()` operation.
     */
    override fun distinct(): Stream<T> {
        // Derived wrappers reuse the same errors queue, which is how a failure in an earlier stage
        // reaches the terminal call made on a later one.
        return SafeParallelStream(source.distinct(), errors)
    }

    /**
     * Creates a new wrapper for the result of the `filter()` operation on the source stream.
     * Elements for which the predicate throws are dropped and the exception is recorded.
     *
     * @param predicate The predicate to test each element against.
     * @return A new wrapper for the result of the `filter()` operation.
     */
    override fun filter(predicate: Predicate<in T>): Stream<T> {
        // A throwing predicate rejects the element, so it is missing downstream; its exception
        // waits in the queue until a terminal operation calls checkErrors.
        return SafeParallelStream(source.filter { t ->
            runCatching { predicate.test(t) }.let { outcome ->
                outcome.getOrNull() ?: false.also { errors.add(outcome.exceptionOrNull()!!) }
            }
        }, errors)
    }

    /**
     * Returns an Optional describing any element of this stream or, if the stream is empty,
     * an empty Optional.
     *
     * @return an Optional describing any element of this stream or an empty Optional if the stream is empty
     */
    override fun findAny(): Optional<T> = source.findAny().also { checkErrors() }

    /**
     * Returns an Optional describing the first element of this stream or, if the stream is empty,
     * an empty Optional.
     *
     * @return an Optional describing the first element of this stream or an empty Optional if the stream is empty
     */
    override fun findFirst(): Optional<T> = source.findFirst().also { checkErrors() }

    /**
     * Returns a stream consisting of the results of replacing each element of this stream with the contents of
     * a mapped stream produced by applying the provided mapping function to each element.
     *
     * @param mapper a function to apply to each element which produces a stream of values
     * @return a new stream consisting of the elements of the mapped streams of each element of this stream
     */
    override fun <R : Any?> flatMap(mapper: Function<in T, out Stream<out R>>): Stream<R> {
        // Only the call to mapper is guarded; if it throws, the element contributes an empty
        // stream, so nothing, to the flattened result.
        return SafeParallelStream(source.flatMap<R> { t ->
            runCatching { mapper.apply(t) }.getOrElse {
                errors.add(it)
                Stream.empty<R>()
            }
        }, errors)
    }

    /**
     * Performs an action for each element of this stream.
     *
     * @param action an action to perform on the elements
     */
    override fun forEach(action: Consumer<in T>) {
        // Each failing action is recorded and the loop continues, so every element is visited even
        // after some fail.
        source.forEach { t ->
            runCatching { action.accept(t) }.onFailure { errors.add(it) }
        }
        // The throw comes only after all elements ran, so the successful actions' side effects
        // have already happened.
        checkErrors()
    }

    /**
     * Performs an action for each element of this stream, in the order of the encounter.
     *
     * @param action an action to perform on the elements
     */
    override fun forEachOrdered(action: Consumer<in T>) {
        // As in forEach, but the source delivers elements in encounter order, and a failure still
        // does not stop later elements.
        source.forEachOrdered { t ->
            runCatching { action.accept(t) }.onFailure { errors.add(it) }
        }
        checkErrors()
    }

    /**
     * Returns whether the source stream is parallel.
     *
     * @return true if the source stream is parallel, false otherwise
     */
    override fun isParallel(): Boolean = source.isParallel

    /**
     * Returns an iterator for the elements of this stream.
     *
     * @return an iterator
     */
    override fun iterator(): MutableIterator<T> {
        // The iterator is taken from the source, so the pipeline runs lazily as elements are
        // requested.
        val iterator = source.iterator()
        return object : MutableIterator<T> {
            // The source's hasNext is where the next element gets computed, so an error recorded
            // while preparing it is thrown here, before the caller receives that element.
            override fun hasNext(): Boolean = iterator.hasNext().also { checkErrors() }

            // next does no check of its own, so a caller that skips hasNext sees recorded errors
            // only at its next hasNext call.
            override fun next(): T = iterator.next()

            override fun remove() = iterator.remove()
        }
    }

    /**
     * Returns a wrapper for the source stream limited to the first `maxSize` elements,
     * sharing this stream's error queue.
     *
     * @param maxSize the maximum number of elements in the returned stream
     *
     * @return a wrapper for the limited stream, with exception handling
     */
    override fun limit(maxSize: Long): Stream<T> {
        return SafeParallelStream(source.limit(maxSize), errors)
    }

    /**
     * Returns a wrapper for the result of the source stream mapped with the given `mapper` function.
     *
     * Elements for which the mapper throws are dropped; the exception is added to the shared
     * `errors` queue and thrown when a terminal operation completes.
     *
     * @param mapper a function to apply to each element of the stream
     * @param <R> the element type of the new stream
     *
     * @return a wrapper for the mapped stream, with exception handling
     */
    override fun <R : Any?> map(mapper: Function<in T, out R>): Stream<R> {
        // Each result is wrapped in a Result so a failure can be recorded in the first map and
        // filtered out before unwrapping; for 1, 2, 3 with the mapper throwing on 2, downstream
        // sees only the mapped 1 and 3, and getOrThrow never throws since only successes reach it.
        return SafeParallelStream(
            source.map { t -> runCatching { mapper.apply(t) }.onFailure { errors.add(it) } }
                .filter { it.isSuccess }
                .map { it.getOrThrow() },
            errors
        )
    }

    /**
     * Returns the maximum element of the source stream according to the given `comparator`.
     *
     * Exceptions thrown by the comparator are collected and thrown once the operation completes.
     *
     * @param comparator comparator which is to be used to compare stream elements
     *
     * @return an Optional describing the maximum element, or an empty Optional if the stream is empty
     */
    override fun max(comparator: Comparator<in T>): Optional<T> =
        source.max { a, b ->
            runCatching { comparator.compare(a, b) }.getOrElse {
                // A throwing comparator makes the pair compare as equal, so the reduction keeps
                // one of the two elements and goes on; checkErrors then discards the Optional.
                errors.add(it)
                0
            }
        }.also {
            checkErrors()
        }

    /**
     * Returns the minimum element of the source stream according to the given `comparator`.
     *
     * Exceptions thrown by the comparator are collected and thrown once the operation completes.
     *
     * @param comparator comparator which is to be used to compare stream elements
     *
     * @return an Optional describing the minimum element, or an empty Optional if the stream is empty
     */
    override fun min(comparator: Comparator<in T>): Optional<T> =
        source.min { a, b ->
            runCatching { comparator.compare(a, b) }.getOrElse {
                // Handled as in max: a failed comparison counts as equal, and the error is thrown
                // after the whole reduction.
                errors.add(it)
                0
            }
        }.also {
            checkErrors()
        }

    /**
     * A throwing predicate counts as no match, so noneMatch keeps scanning, and a true result can
     * cover failed elements until the check below.
     */
    override fun noneMatch(predicate: Predicate<in T>): Boolean {
        val result = source.noneMatch { t ->
            runCatching { predicate.test(t) }.let { outcome ->
                outcome.getOrNull() ?: false.also { errors.add(outcome.exceptionOrNull()!!) }
            }
        }
        // Thrown after the source's short-circuit or full scan ends, whichever comes first.
        checkErrors()
        return result
    }

    /**
     * The handler is registered on the source pipeline, and the returned wrapper keeps sharing the
     * same error queue.
     */
    override fun onClose(closeHandler: Runnable?): Stream<T> =
        SafeParallelStream(source.onClose(closeHandler), errors)

    /**
     * An already-parallel source gives back this wrapper itself instead of a new one; both paths
     * share the queue.
     */
    override fun parallel(): Stream<T> =
        if (source.isParallel) this else
            SafeParallelStream(source.parallel(), errors)

    /**
     * A failing peek action is recorded, but the element still flows downstream unchanged.
     */
    override fun peek(action: Consumer<in T>): Stream<T> {
        return SafeParallelStream(source.peek { t ->
            runCatching { action.accept(t) }.onFailure { errors.add(it) }
        }, errors)
    }

    /**
     * Collectors.reducing with only an operator yields an Optional that is empty for an empty
     * stream; going through CollectorWrapper makes its finisher throw any recorded error.
     */
    override fun reduce(accumulator: BinaryOperator<T>): Optional<T> {
        // If the operator throws while accumulating, the wrapper leaves the container as it was,
        // so the failing element is left out of the reduction.
        val collector = Collectors.reducing(accumulator)
        return source.collect(CollectorWrapper(collector))
    }

    /**
     * With an identity, an empty stream reduces to identity itself.
     */
    override fun reduce(identity: T, accumulator: BinaryOperator<T>?): T {
        val collector = Collectors.reducing(identity, accumulator)
        return source.collect(CollectorWrapper(collector))
    }

    /**
     * This mirrors parallel: an already-sequential source returns this wrapper itself.
     */
    override fun sequential(): Stream<T> =
        if (!source.isParallel) this else
            SafeParallelStream(source.sequential(), errors)

    override fun skip(n: Long): Stream<T> =
        SafeParallelStream(source.skip(n), errors)

    /**
     * Natural ordering needs Comparable elements, and the sort runs inside the terminal operation,
     * outside any catch here.
     */
    override fun sorted(): Stream<T> =
        SafeParallelStream(source.sorted(), errors)

    /**
     * Comparator failures make the pair equal, so the sort completes with those elements in
     * arbitrary relative order, and the error is thrown at the terminal operation.
     */
    override fun sorted(comparator: Comparator<in T>): Stream<T> =
        SafeParallelStream(
            source.sorted { a, b ->
                runCatching { comparator.compare(a, b) }.getOrElse {
                    errors.add(it)
                    0
                }
            }, errors)

    /**
     * This passes no lambda; the check follows the whole array being built, so the array is lost
     * when an upstream stage failed.
     */
    override fun toArray(): Array<Any?> =
        source.toArray().also { checkErrors() }

    /**
     * As with toArray above, the generator-built array is returned only when no error was
     * recorded.
     */
    override fun <A : Any?> toArray(generator: IntFunction<Array<A>>?): Array<A> =
        source.toArray(generator).also { checkErrors() }

    override fun unordered(): Stream<T> =
        SafeParallelStream(source.unordered(), errors)

    override fun flatMapToDouble(mapper: Function<in T, out DoubleStream>?): DoubleStream {
        TODO("Not yet implemented")
    }

    override fun flatMapToLong(mapper: Function<in T, out LongStream>?): LongStream {
        TODO("Not yet implemented")
    }

    override fun flatMapToInt(mapper: Function<in T, out IntStream>?): IntStream {
        TODO("Not yet implemented")
    }

    override fun mapToDouble(mapper: ToDoubleFunction<in T>?): DoubleStream {
        TODO("Not yet implemented")
    }

    override fun mapToLong(mapper: ToLongFunction<in T>?): LongStream {
        TODO("Not yet implemented")
    }

    override fun mapToInt(mapper: ToIntFunction<in T>?): IntStream {
        TODO("Not yet implemented")
    }

    override fun <U : Any> reduce(
        identity: U,
        accumulator: BiFunction<U, in T, U>,
        combiner: BinaryOperator<U>?
    ): U {
        TODO("Not yet implemented")
    }

    override fun spliterator(): Spliterator<T> {
        TODO("Not yet implemented")
    }

    /**
     * Checks if there are any errors in the errors queue and throws the first one if any,
     * with the remaining errors added as suppressed exceptions.
     *
     * @throws Throwable the first error in the errors queue.
     */
    fun checkErrors() {
        // An empty queue means no stage failed.
        if (errors.isEmpty()) return
        // Queue order is insertion order across threads, so with a parallel source the first error
        // is the first one enqueued, not necessarily the one from the earliest element.
        val e = errors.first()
        // For a queue holding e1, e2 and e3, e1 is thrown with e2 and e3 attached as suppressed.
        errors.drop(1).forEach { e.addSuppressed(it) }
        throw e
    }

    /**
     * A collector implementation that wraps another collector and handles any exceptions thrown during the collection.
     *
     * @param collector The collector to use for collecting the elements.
     * @param T The type of the elements to collect.
     * @param A The accumulator type.
     * @param R The result type.
     */
    private inner class CollectorWrapper<T, A, R>(private val collector: Collector<in T, A, R>) :
        Collector<T, A, R> {

        /**
         * Returns a supplier of mutable result containers (intermediate data structures) to be used in the
         * reduction operation.
         *
         * @return a supplier function
         */
        override fun supplier(): Supplier<A> = collector.supplier()

        /**
         * Returns a function to accumulate elements into the mutable result container.
         *
         * @return a BiConsumer that accepts two arguments: the mutable result container and the element to add
         */
        override fun accumulator(): BiConsumer<A, T> = BiConsumer { a, t ->
            runCatching {
                // A failing element leaves the container as the wrapped accumulator left it, and
                // the stream moves on to the next element.
                collector.accumulator().accept(a, t)
            }.getOrElse { errors.add(it) }
        }

        /**
         * Returns a function that combines two mutable result containers.
         *
         * @return a BinaryOperator that takes two mutable result containers and combines them into one
         */
        override fun combiner(): BinaryOperator<A> = BinaryOperator { a1, a2 ->
            try {
                // If merging fails, a1 is returned, so the partial result held in a2 is not
                // merged; the error recorded here is thrown by the finisher.
                collector.combiner().apply(a1, a2)
            } catch (e: Throwable) {
                errors.add(e)
                a1
            }
        }

        /**
         * Returns a function which transforms the intermediate container into the result type.
         * Any errors collected so far are thrown after the wrapped finisher runs.
         *
         * @return a Function that converts the intermediate container to the desired result type.
         */
        override fun finisher(): Function<A, R> = Function<A, R> {
            // The wrapped finisher runs first; if any error was recorded, its result is dropped
            // and the first error is thrown from the terminal collect or reduce.
            collector.finisher().apply(it)
                .also { checkErrors() }
        }

        /**
         * Returns the wrapped collector's characteristics without IDENTITY_FINISH, so that the finisher
         * (and its error check) always runs.
         *
         * @return a Set of Characteristic objects that describe this collector's properties.
         */
        override fun characteristics(): Set<Collector.Characteristics> {
            // If the flag stayed, the stream could skip the finisher and hand back the container
            // directly, so errors recorded during accumulation would never be thrown.
            return collector.characteristics().minus(Collector.Characteristics.IDENTITY_FINISH)
        }

    }

    /**
     * The constructor is private, so from is the only way to build a wrapper from outside, and it
     * always calls parallel on the source first.
     */
    companion object {

        /**
         * Returns a new SafeParallelStream object that represents a parallel version of the specified stream.
         *
         * @param source The source stream to wrap.
         * @param <T> The type of the stream's elements.
         * @return A new SafeParallelStream object that represents a parallel version of the specified stream.
         */
        fun <T> from(source: Stream<T>): Stream<T> =
            SafeParallelStream(source.parallel())
    }

}
